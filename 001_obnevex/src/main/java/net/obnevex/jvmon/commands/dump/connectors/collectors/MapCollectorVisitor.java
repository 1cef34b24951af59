/*
 * Collects the paths and values of nulls, primitives, other values, and empty arrays and objects
 * into an ExtendedMap keyed by path, keeping only the paths the filter accepts. Non-empty
 * containers add no entry, since their start and end callbacks are not overridden here. Every
 * callback returns CONTINUE.
 */
package net.obnevex.jvmon.commands.dump.connectors.collectors;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ExtendedMap;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.visitor.NamePathFilter;
import net.obnevex.jvmon.commands.dump.visitor.NamePathVisitorAdapter;

public class MapCollectorVisitor extends NamePathVisitorAdapter {

    private ExtendedMap<JvmOnParam, Object> found = new ExtendedMap<>();
    /**
     * Stays null with the no-argument constructor, in which case every callback's path is
     * accepted.
     */
    private NamePathFilter filter;

    public MapCollectorVisitor() {
    }

    public MapCollectorVisitor(NamePathFilter filter) {
        this.filter = filter;
    }

    @Override
    public JvmOnIterateOp visitNull(JvmOnParam path, boolean extra) {
        if (filter == null || filter.accept(path)) {
            // Null is stored as the value, so a null visit still leaves its path as a key.
            found.put(path, null);
        }
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitOther(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        if (filter == null || filter.accept(path)) {
            found.put(path, value);
        }
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitPrimitive(JvmOnParam path, Object value, boolean extra) {
        if (filter == null || filter.accept(path)) {
            found.put(path, value);
        }
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEmptyArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        if (filter == null || filter.accept(path)) {
            found.put(path, value);
        }
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEmptyObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        if (filter == null || filter.accept(path)) {
            found.put(path, value);
        }
        return JvmOnIterateOp.CONTINUE;
    }

    /**
     * Returns the map that the callbacks fill, not a copy.
     */
    public ExtendedMap<JvmOnParam, Object> getResult() {
        return found;
    }
}
