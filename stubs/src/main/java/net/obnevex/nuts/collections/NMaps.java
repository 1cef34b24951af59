// Stand-in for the outside nuts library (not the real library): builds ordered mutable maps from key/value pairs.
package net.obnevex.nuts.collections;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NMaps {
    private NMaps() {
    }

    public static <K, V> Map<K, V> of(K k1, V v1) {
        Map<K, V> m = new LinkedHashMap<>();
        m.put(k1, v1);
        return m;
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2) {
        Map<K, V> m = of(k1, v1);
        m.put(k2, v2);
        return m;
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3) {
        Map<K, V> m = of(k1, v1, k2, v2);
        m.put(k3, v3);
        return m;
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4) {
        Map<K, V> m = of(k1, v1, k2, v2, k3, v3);
        m.put(k4, v4);
        return m;
    }
}
