/*
 * Adapts a JMX CompositeData to the project's JCompositeData interface by forwarding every call to
 * the wrapped instance. getCompositeTypeKeys returns the item names of the composite type rather
 * than reading any values. A null base makes every method throw NullPointerException.
 */
package net.obnevex.jvmon.commands.dump.model;

import java.util.Collection;
import java.util.Set;

import javax.management.openmbean.CompositeData;

import net.obnevex.jvmon.api.JCompositeData;

public class JCompositeDataImpl implements JCompositeData {

    CompositeData base;

    public JCompositeDataImpl(CompositeData base) {
        this.base = base;
    }

    @Override
    public Set<String> getCompositeTypeKeys() {
        return base.getCompositeType().keySet();
    }

    @Override
    public Object get(String key) {
        return base.get(key);
    }

    @Override
    public Object[] getAll(String[] keys) {
        return base.getAll(keys);
    }

    @Override
    public boolean containsKey(String key) {
        return base.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return base.containsValue(value);
    }

    @Override
    public Collection<?> values() {
        return base.values();
    }

}
