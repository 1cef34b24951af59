/*
 * Wraps another name-path visitor and forwards each value or structure callback only when the
 * filter accepts its path. A rejected path returns `CONTINUE`, so filtering hides items without
 * ending the traversal. A null filter accepts every path.
 */
package net.obnevex.jvmon.commands.dump.connectors.collectors;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.IterateOp;
import net.obnevex.jvmon.api.visitor.NamePathFilter;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.commands.dump.visitor.NamePathVisitorAdapter;

/**
 * Start and end of the visit, and any callback not overridden here, are handled by the
 * `NamePathVisitorAdapter` base, not forwarded by this code.
 */
public class FilteredVisitor extends  NamePathVisitorAdapter{

    private NamePathVisitor base;
    private NamePathFilter filter;

    public FilteredVisitor(NamePathVisitor base, NamePathFilter filter) {
        this.base = base;
        this.filter = filter;
    }

    @Override
    public IterateOp visitNull(NamePath path, boolean extra) {
        if (isAcceptPath(path)) {
            return base.visitNull(path, extra);
        }
        return IterateOp.CONTINUE;
    }

    /**
     * Evaluated on every callback. For an accepted path, the base visitor's own result, such as
     * `STOP`, is passed back to the caller.
     */
    private boolean isAcceptPath(NamePath path) {
        return filter==null || filter.accept(path);
    }

    @Override
    public IterateOp visitOther(NamePath path, Object value, ItemType itemType, boolean extra) {
        if (isAcceptPath(path)) {
            return base.visitOther(path, value, itemType, extra);
        }
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitPrimitive(NamePath path, Object value, boolean extra) {
        if (isAcceptPath(path)) {
            return base.visitPrimitive(path, value, extra);
        }
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEmptyArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        if (isAcceptPath(path)) {
            return base.visitEmptyArray(path, value, itemType, extra);
        }
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEmptyObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        if (isAcceptPath(path)) {
            return base.visitEmptyObject(path, value, itemType, extra);
        }
        return IterateOp.CONTINUE;
    }

    /**
     * A rejected container start is not forwarded to the base visitor, but it still answers
     * `CONTINUE`.
     */
    @Override
    public IterateOp visitStartObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        if (isAcceptPath(path)) {
            return base.visitStartObject(path, value, itemType, extra);
        }
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitStartArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        if (isAcceptPath(path)) {
            return base.visitStartArray(path, value, itemType, extra);
        }
        return IterateOp.CONTINUE;
    }
}
