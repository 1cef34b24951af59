/*
 * Wraps another visitor and passes each of the nine callbacks to it only when isAcceptPath
 * approves that callback's own path. For an accepted path, the op that base returns is handed back
 * as is, so base still decides whether iteration carries on. A null filter lets every callback
 * through. Each callback is judged only by its own path, so the children of a rejected container
 * still reach this class and are tested one by one.
 */
package net.obnevex.jvmon.commands.dump.connectors.collectors;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.visitor.NamePathFilter;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.commands.dump.visitor.NamePathVisitorAdapter;

/**
 * Forwards each visit to base only when the path passes the filter; rejected paths return CONTINUE
 * so iteration goes on. Start and end callbacks are filtered alike, so kept containers stay closed.
 */
public class FilteredVisitor extends NamePathVisitorAdapter {

    /**
     * Receives only accepted callbacks, and its return value becomes the return value of the
     * matching method here.
     */
    private NamePathVisitor base;
    /**
     * May be null, which isAcceptPath treats as accepting every path.
     */
    private NamePathFilter filter;

    public FilteredVisitor(NamePathVisitor base, NamePathFilter filter) {
        this.base = base;
        this.filter = filter;
    }

    @Override
    public JvmOnIterateOp visitNull(JvmOnParam path, boolean extra) {
        if (isAcceptPath(path)) {
            return base.visitNull(path, extra);
        }
        // A rejected path never stops the walk, whatever base would have returned for it.
        return JvmOnIterateOp.CONTINUE;
    }

    /**
     * Shared test for all callbacks: true when no filter is set, otherwise whatever the filter
     * says for this exact path.
     */
    private boolean isAcceptPath(JvmOnParam path) {
        return filter == null || filter.accept(path);
    }

    @Override
    public JvmOnIterateOp visitOther(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        if (isAcceptPath(path)) {
            return base.visitOther(path, value, itemType, extra);
        }
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitPrimitive(JvmOnParam path, Object value, boolean extra) {
        if (isAcceptPath(path)) {
            return base.visitPrimitive(path, value, extra);
        }
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEmptyArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        if (isAcceptPath(path)) {
            return base.visitEmptyArray(path, value, itemType, extra);
        }
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitStartObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        if (isAcceptPath(path)) {
            return base.visitStartObject(path, value, itemType, extra);
        }
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitStartArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        if (isAcceptPath(path)) {
            return base.visitStartArray(path, value, itemType, extra);
        }
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEmptyObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        if (isAcceptPath(path)) {
            return base.visitEmptyObject(path, value, itemType, extra);
        }
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEndObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        if (isAcceptPath(path)) {
            return base.visitEndObject(path, value, itemType, extra);
        }
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEndArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        if (isAcceptPath(path)) {
            return base.visitEndArray(path, value, itemType, extra);
        }
        return JvmOnIterateOp.CONTINUE;
    }
}
