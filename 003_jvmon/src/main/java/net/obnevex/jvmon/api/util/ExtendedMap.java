package net.obnevex.jvmon.api.util;

import java.util.LinkedHashMap;

/**
 * Insertion-ordered map with numeric getters. A missing, null or non-numeric value gives the
 * default; numeric strings are parsed.
 */
public class ExtendedMap<K, V> extends LinkedHashMap<K, V> {

    public ExtendedMap() {
    }

    public long getLong(K key) {
        return getLong(key, 0);
    }

    public long getLong(K key, long defaultValue) {
        Number n = getNumber(key);
        return n == null ? defaultValue : n.longValue();
    }

    public int getInt(K key, int defaultValue) {
        Number n = getNumber(key);
        return n == null ? defaultValue : n.intValue();
    }

    public double getDouble(K key, double defaultValue) {
        Number n = getNumber(key);
        return n == null ? defaultValue : n.doubleValue();
    }

    private Number getNumber(K key) {
        Object v = get(key);
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof String) {
            try {
                return Double.parseDouble(((String) v).trim());
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }
}
