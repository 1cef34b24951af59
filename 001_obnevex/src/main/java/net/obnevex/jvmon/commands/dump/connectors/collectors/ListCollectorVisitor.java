/*
 * Gathers, in visit order, the path and value of every callback whose path the filter accepts, and
 * hands the gathered list out through getResult. Containers are recorded from their start callback
 * or their empty callback. End callbacks are not overridden here, so no entry comes from them.
 * Every callback returns CONTINUE, so collecting never cuts the walk short.
 */
package net.obnevex.jvmon.commands.dump.connectors.collectors;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.visitor.NamePathFilter;
import net.obnevex.jvmon.commands.dump.visitor.NamePathVisitorAdapter;
import net.obnevex.jvmon.util.NamePathAndValue;

public class ListCollectorVisitor extends NamePathVisitorAdapter {

    /**
     * Grows by one entry per accepted callback, and repeated paths give repeated entries because a
     * list keeps duplicates.
     */
    private List<NamePathAndValue> found = new ArrayList<>();
    /**
     * Called without a null check in every callback, so a non-null filter must be supplied.
     */
    private NamePathFilter filter;

    public ListCollectorVisitor(NamePathFilter filter) {
        this.filter = filter;
    }

    @Override
    public JvmOnIterateOp visitNull(JvmOnParam path, boolean extra) {
        if (filter.accept(path)) {
            found.add(new NamePathAndValue(path, null));
        }
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitOther(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        if (filter.accept(path)) {
            found.add(new NamePathAndValue(path, value));
        }
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitPrimitive(JvmOnParam path, Object value, boolean extra) {
        if (filter.accept(path)) {
            found.add(new NamePathAndValue(path, value));
        }
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEmptyArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        if (filter.accept(path)) {
            found.add(new NamePathAndValue(path, value));
        }
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEmptyObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        if (filter.accept(path)) {
            found.add(new NamePathAndValue(path, value));
        }
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitStartObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        if (filter.accept(path)) {
            // The container itself is stored as the value, before any of its children are visited.
            found.add(new NamePathAndValue(path, value));
        }
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitStartArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        if (filter.accept(path)) {
            found.add(new NamePathAndValue(path, value));
        }
        return JvmOnIterateOp.CONTINUE;
    }

    /**
     * Returns the live list rather than a copy, so later visits still add to what the caller
     * holds.
     */
    public List<NamePathAndValue> getResult() {
        return found;
    }
}
