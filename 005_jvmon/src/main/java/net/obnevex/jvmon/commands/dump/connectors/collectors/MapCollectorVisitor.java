/*
 * Gathers accepted name paths and their values into an `ExtendedMap` keyed by path. It overrides
 * leaf, null and empty-container callbacks but not container starts. Every callback it overrides
 * answers `CONTINUE`.
 */
package net.obnevex.jvmon.commands.dump.connectors.collectors;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.ExtendedMap;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.IterateOp;
import net.obnevex.jvmon.api.visitor.NamePathFilter;
import net.obnevex.jvmon.commands.dump.visitor.NamePathVisitorAdapter;

public class MapCollectorVisitor extends NamePathVisitorAdapter {

    private ExtendedMap<NamePath,Object> found = new ExtendedMap<>();
    private NamePathFilter filter;

    /**
     * Leaves the filter null, which makes every path accepted.
     */
    public MapCollectorVisitor() {
    }

    public MapCollectorVisitor(NamePathFilter filter) {
        this.filter = filter;
    }

    @Override
    public IterateOp visitNull(NamePath path, boolean extra) {
        // A null value is stored under the path, so a reported null is still a key in the result.
        if (filter == null || filter.accept(path)) {
            found.put(path, null);
        }
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitOther(NamePath path, Object value, ItemType itemType, boolean extra) {
        if (filter == null || filter.accept(path)) {
            // A path visited again overwrites the earlier value; the last value wins.
            found.put(path, value);
        }
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitPrimitive(NamePath path, Object value, boolean extra) {
        if (filter == null || filter.accept(path)) {
            found.put(path, value);
        }
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEmptyArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        if (filter == null || filter.accept(path)) {
            found.put(path, value);
        }
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEmptyObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        if (filter == null || filter.accept(path)) {
            found.put(path, value);
        }
        return IterateOp.CONTINUE;
    }

    /**
     * Returns the internal map itself, not a snapshot.
     */
    public ExtendedMap<NamePath,Object> getResult() {
        return found;
    }
}
