package net.obnevex.common.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;

/**
 * Map of counters: {@link #plus(Object, Number)} adds to the value of a key, a missing key
 * counting as zero.
 */
public class OpMap<K, V extends Number> extends HashMap<K, V> {

    private final Class<V> valueType;

    public OpMap(Class<V> valueType) {
        this.valueType = valueType;
    }

    public void plus(K key, V delta) {
        V old = get(key);
        put(key, old == null ? delta : add(old, delta));
    }

    private V add(V a, V b) {
        Object r;
        if (valueType == Integer.class) {
            r = a.intValue() + b.intValue();
        } else if (valueType == Long.class) {
            r = a.longValue() + b.longValue();
        } else if (valueType == Double.class) {
            r = a.doubleValue() + b.doubleValue();
        } else if (valueType == Float.class) {
            r = a.floatValue() + b.floatValue();
        } else if (valueType == Short.class) {
            r = (short) (a.shortValue() + b.shortValue());
        } else if (valueType == Byte.class) {
            r = (byte) (a.byteValue() + b.byteValue());
        } else if (valueType == BigInteger.class) {
            r = ((BigInteger) a).add((BigInteger) b);
        } else if (valueType == BigDecimal.class) {
            r = ((BigDecimal) a).add((BigDecimal) b);
        } else {
            throw new IllegalArgumentException("unsupported number type " + valueType);
        }
        return valueType.cast(r);
    }
}
