/*
 * Prints each leaf value and each empty container as a single line: a pair of the path and the
 * value, formatted as compact TSON. The class overrides no start or end callbacks, so it prints
 * nothing of its own for inner objects and arrays. After the visit ends, it calls checkpoint on
 * the output stream.
 */
package net.obnevex.jvmon.commands.dump.connectors.formatters;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.IterateOp;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.commands.dump.visitor.NamePathVisitorAdapter;
import net.obnevex.jvmon.util.JvmOnStringUtils;
import net.obnevex.jvmon.util.PatternRollablePrintStream;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementFormatterStyle;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.elem.NElements;
import net.obnevex.nuts.text.NObjectWriter;

public class PlainVisitor extends NamePathVisitorAdapter {

    private final PatternRollablePrintStream out;
    /**
     * Created once in the constructor and reused for every line.
     */
    NObjectWriter nObjectWriter;

    public PlainVisitor(PatternRollablePrintStream out) {
        this.out = out;
        nObjectWriter=NElementWriter.ofTson().setFormatter(NElementFormatterStyle.COMPACT);
    }

    private void _println(NamePath path, NElement value) {
        // Each call writes one pair on its own line, keyed by the full path rather than the last
        // name.
        out.println(nObjectWriter.formatPlain(NElement.ofPair(path.toElement(), value)));
    }

    @Override
    public IterateOp visitNull(NamePath path, boolean extra) {
        _println(path, NElement.ofNull());
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitOther(NamePath path, Object value, ItemType itemType, boolean extra) {
        // Non-primitive values are printed through String.valueOf and escaped, so a null value
        // prints as the text "null".
        _println(path, NElement.ofString(JvmOnStringUtils.escapeString(
                String.valueOf(value)
        )));
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitPrimitive(NamePath path, Object value, boolean extra) {
        // Primitives go through NElements to get a typed element instead of an escaped string.
        _println(path, NElements.of().toElement(value));
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEmptyArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        _println(path, NElement.ofArray());
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEmptyObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        _println(path, NElement.ofObject());
        return IterateOp.CONTINUE;
    }

    @Override
    public void endVisit(boolean interrrupted, ValuesTracker allValues) {
        // The parent's endVisit runs before the stream checkpoint.
        super.endVisit(interrrupted, allValues);
        out.checkpoint();
    }

}
