/*
 * Prints a visited value tree as flat lines, one per leaf, each a TSON pair of the full path and
 * the value, written in the simple formatter style. Only leaves produce output: nulls, primitives,
 * other values and empty arrays or objects. The start and end of non-empty containers keep the
 * adapter's behaviour, since they are not overridden here. Every visit method returns CONTINUE,
 * and endVisit checkpoints the output stream.
 */
package net.obnevex.jvmon.commands.dump.connectors.formatters;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.commands.dump.visitor.NamePathVisitorAdapter;
import net.obnevex.jvmon.util.PatternRollablePrintStream;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementFormatterStyle;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.text.NObjectWriter;

public class PlainVisitor extends NamePathVisitorAdapter {

    private final PatternRollablePrintStream out;
    /**
     * Built once in the constructor and reused for every line.
     */
    NObjectWriter nObjectWriter;

    public PlainVisitor(PatternRollablePrintStream out) {
        this.out = out;
        nObjectWriter = NElementWriter.ofTson().formatter(NElementFormatterStyle.SIMPLE);
    }

    /**
     * Each line carries the whole path rather than just its last segment, so it reads on its own
     * without indentation.
     */
    private void _println(JvmOnParam path, NElement value) {
        out.println(nObjectWriter.formatPlain(NElement.ofPair(path.toElement(),
                value
        )));
    }

    @Override
    public JvmOnIterateOp visitNull(JvmOnParam path, boolean extra) {
        _println(path, NElement.ofNull());
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitOther(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        // Arbitrary objects are stringified first, so they print as string elements whatever their
        // type.
        _println(path,
                NElement.ofString(String.valueOf(value)));
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitPrimitive(JvmOnParam path, Object value, boolean extra) {
        // Primitives go to NElement.of as they are, unlike visitOther, which stringifies first.
        _println(path,
                NElement.of(value));
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEmptyArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        _println(path, NElement.ofArray());
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEmptyObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        _println(path, NElement.ofObject());
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public void endVisit(boolean interrrupted, ValuesTracker allValues) {
        super.endVisit(interrrupted, allValues);
        // The adapter's end handling runs first, then the stream is checkpointed even when the
        // visit was interrupted.
        out.checkpoint();
    }
}
