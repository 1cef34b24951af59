// Stand-in for the outside nuts library (not the real library): turns Java values (maps, lists, beans, primitives) into elements.
package net.obnevex.nuts.elem;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

final class NElementConverter {
    private NElementConverter() {
    }

    static List<NElement> nonNull(NElement[] items) {
        List<NElement> all = new ArrayList<>();
        if (items != null) {
            for (NElement e : items) {
                all.add(e == null ? NElement.ofNull() : e);
            }
        }
        return all;
    }

    static NElement toElement(Object value) {
        return toElement(value, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private static NElement toElement(Object v, Set<Object> visiting) {
        if (v == null) {
            return NElement.ofNull();
        }
        if (v instanceof NElement) {
            return (NElement) v;
        }
        if (v instanceof NToElement) {
            return ((NToElement) v).toElement();
        }
        if (v instanceof Boolean) {
            return NElement.ofBoolean((Boolean) v);
        }
        if (v instanceof Number) {
            return number((Number) v);
        }
        if (v instanceof CharSequence || v instanceof Character) {
            return NElement.ofString(v.toString());
        }
        if (v instanceof Enum) {
            return NElement.ofNameOrString(((Enum<?>) v).name());
        }
        if (v instanceof Optional) {
            return toElement(((Optional<?>) v).orElse(null), visiting);
        }
        if (!visiting.add(v)) {
            return NElement.ofString(String.valueOf(v));
        }
        try {
            if (v instanceof Map.Entry) {
                return NElement.ofPair(key(((Map.Entry<?, ?>) v).getKey(), visiting), toElement(((Map.Entry<?, ?>) v).getValue(), visiting));
            }
            if (v instanceof Map) {
                List<NElement> children = new ArrayList<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    children.add(NElement.ofPair(key(e.getKey(), visiting), toElement(e.getValue(), visiting)));
                }
                return new DefaultNObjectElement(null, null, children);
            }
            if (v instanceof Iterable) {
                List<NElement> items = new ArrayList<>();
                for (Object o : (Iterable<?>) v) {
                    items.add(toElement(o, visiting));
                }
                return new DefaultNArrayElement(null, null, items);
            }
            if (v.getClass().isArray()) {
                List<NElement> items = new ArrayList<>();
                int n = Array.getLength(v);
                for (int i = 0; i < n; i++) {
                    items.add(toElement(Array.get(v, i), visiting));
                }
                return new DefaultNArrayElement(null, null, items);
            }
            String cn = v.getClass().getName();
            if (cn.startsWith("java.") || cn.startsWith("javax.") || cn.startsWith("jdk.") || cn.startsWith("sun.") || cn.startsWith("com.sun.")
                    || cn.startsWith("net.obnevex.nuts.")) {
                return NElement.ofString(v.toString());
            }
            return bean(v, visiting);
        } finally {
            visiting.remove(v);
        }
    }

    private static NElement key(Object k, Set<Object> visiting) {
        return k instanceof String ? NElement.ofNameOrString((String) k) : toElement(k, visiting);
    }

    /** an object of the non-null, non-static, non-transient fields, superclass fields first */
    private static NElement bean(Object v, Set<Object> visiting) {
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = v.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        List<NElement> children = new ArrayList<>();
        for (Class<?> c : hierarchy) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) {
                    continue;
                }
                Object fv;
                try {
                    f.setAccessible(true);
                    fv = f.get(v);
                } catch (Exception | LinkageError ex) {
                    continue;
                }
                if (fv != null) {
                    children.add(NElement.ofPair(f.getName(), toElement(fv, visiting)));
                }
            }
        }
        return new DefaultNObjectElement(null, null, children);
    }

    private static NElement number(Number n) {
        if (n instanceof Integer || n instanceof Short || n instanceof Byte || n instanceof AtomicInteger) {
            return new DefaultNPrimitiveElement(NElementType.INTEGER, n.intValue());
        }
        if (n instanceof Long) {
            return new DefaultNPrimitiveElement(NElementType.LONG, n);
        }
        if (n instanceof Double) {
            return new DefaultNPrimitiveElement(NElementType.DOUBLE, n);
        }
        if (n instanceof Float) {
            return new DefaultNPrimitiveElement(NElementType.FLOAT, n);
        }
        if (n instanceof BigInteger) {
            return new DefaultNPrimitiveElement(NElementType.BIG_INTEGER, n);
        }
        if (n instanceof BigDecimal) {
            return new DefaultNPrimitiveElement(NElementType.BIG_DECIMAL, n);
        }
        Number p = TsonSyntax.parseNumber(n.toString());
        if (p != null) {
            return number(p);
        }
        return new DefaultNPrimitiveElement(NElementType.DOUBLE, n.doubleValue());
    }
}
