package net.obnevex.jvmon.api;

import java.util.Collection;
import java.util.Set;

/**
 * JMX-free view of a composite value (keys and their values).
 */
public interface JCompositeData {

    Set<String> getCompositeTypeKeys();

    Object get(String key);

    Object[] getAll(String[] keys);

    boolean containsKey(String key);

    boolean containsValue(Object value);

    Collection<?> values();
}
