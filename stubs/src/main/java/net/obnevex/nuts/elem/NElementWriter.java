// Stand-in for the outside nuts library (not the real library): prints elements, or any Java object, as TSON or JSON text.
// For any Object as TSON text: NElementWriter.ofTson().formatPlain(value), or NElement.of(value).toString().
package net.obnevex.nuts.elem;

import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NObjectWriter;

/**
 * TSON written by this writer reads back, through {@link NElementReader}, into an equal element.
 * Values that are not elements are first turned into elements with {@link NElement#of(Object)}.
 */
public class NElementWriter implements NObjectWriter {
    private final boolean json;
    private NElementFormatterStyle style;

    private NElementWriter(boolean json, NElementFormatterStyle style) {
        this.json = json;
        this.style = style;
    }

    /** a TSON writer, SIMPLE style (one line) by default */
    public static NElementWriter ofTson() {
        return new NElementWriter(false, NElementFormatterStyle.SIMPLE);
    }

    /** a JSON writer (no colors), PRETTY style by default */
    public static NElementWriter ofPlainJson() {
        return new NElementWriter(true, NElementFormatterStyle.PRETTY);
    }

    public NElementWriter formatter(NElementFormatterStyle style) {
        this.style = style == null ? NElementFormatterStyle.SIMPLE : style;
        return this;
    }

    /** the text of the value, without colors */
    @Override
    public String formatPlain(Object value) {
        return TsonFormatter.of(style, json).format(NElement.of(value));
    }

    /** writes the text of the value (and a final new line) to the file, replacing its content */
    public void write(Object value, NPath file) {
        file.writeString(formatPlain(value) + "\n");
    }
}
