/*
 * Records every accepted path and value from a name-path traversal into an ordered list of
 * `NamePathAndValue` pairs. Container starts are recorded alongside leaf values and empty
 * containers. Every callback answers `CONTINUE`, so collecting never stops a traversal.
 */
package net.obnevex.jvmon.commands.dump.connectors.collectors;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.IterateOp;
import net.obnevex.jvmon.api.visitor.NamePathFilter;
import net.obnevex.jvmon.commands.dump.visitor.NamePathVisitorAdapter;
import net.obnevex.jvmon.util.NamePathAndValue;

/**
 * The filter must be non-null, since every callback calls `accept` on it directly.
 */
public class ListCollectorVisitor  extends NamePathVisitorAdapter {

    /**
     * Keeps visit order and keeps duplicates. A path seen twice produces two entries.
     */
    private List<NamePathAndValue> found = new ArrayList<>();
    private NamePathFilter filter;

    public ListCollectorVisitor(NamePathFilter filter) {
        this.filter = filter;
    }

    @Override
    public IterateOp visitNull(NamePath path, boolean extra) {
        // `visitNull` records the path with a null value, so a null reading still appears in the
        // result.
        if (filter.accept(path)) {
            found.add(new NamePathAndValue(path, null));
        }
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitOther(NamePath path, Object value, ItemType itemType, boolean extra) {
        if (filter.accept(path)) {
            found.add(new NamePathAndValue(path, value));
        }
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitPrimitive(NamePath path, Object value, boolean extra) {
        if (filter.accept(path)) {
            found.add(new NamePathAndValue(path, value));
        }
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEmptyArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        if (filter.accept(path)) {
            found.add(new NamePathAndValue(path, value));
        }
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEmptyObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        if (filter.accept(path)) {
            found.add(new NamePathAndValue(path, value));
        }
        return IterateOp.CONTINUE;
    }

    /**
     * A container start is stored with its whole value, so an object and its own children can all
     * appear in the list.
     */
    @Override
    public IterateOp visitStartObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        if (filter.accept(path)) {
            found.add(new NamePathAndValue(path, value));
        }
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitStartArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        if (filter.accept(path)) {
            found.add(new NamePathAndValue(path, value));
        }
        return IterateOp.CONTINUE;
    }

    /**
     * Returns the live internal list. Later visits through this collector keep changing what the
     * caller holds.
     */
    public List<NamePathAndValue> getResult() {
        return found;
    }
}
