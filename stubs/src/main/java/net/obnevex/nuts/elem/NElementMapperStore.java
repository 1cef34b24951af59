// Stand-in for the outside nuts library (not the real library): registry of deserializers and the conversion of elements to Java objects.
package net.obnevex.nuts.elem;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Maps elements to Java types. For a type, the latest registered deserializer whose element
 * kinds (OBJECT, ARRAY and TUPLE also stand for their named and parametrized forms) and names
 * accept the element is used (an element that none of the type's deserializers accepts is an
 * error); then a deserializer registered for a super type, when its result has the asked type;
 * else the built-in conversions: NElement, String, numbers, booleans,
 * enums (names ignoring case, '-' and '_'), arrays and collections (a single value gives one
 * item), maps and Properties from objects, and other classes field by field (strict). A null or
 * Object type gives the plain Java value.
 */
public class NElementMapperStore {
    private final List<Registration<?>> registrations = new ArrayList<>();

    public <T> void setDeserializer(NElementType type, Class<T> c, NElementDeserializer<T> d) {
        registrations.add(new Registration<>(new NElementType[]{type}, null, NNameSelectorStrategy.EXACT, c, d));
    }

    public <T> void setDeserializer(NElementType[] types, Class<T> c, NElementDeserializer<T> d) {
        registrations.add(new Registration<>(types, null, NNameSelectorStrategy.EXACT, c, d));
    }

    public <T> void setDeserializer(NElementType[] types, String[] names, NNameSelectorStrategy strategy, Class<T> c, NElementDeserializer<T> d) {
        registrations.add(new Registration<>(types, names, strategy, c, d));
    }

    public <T> void setDeserializer(NElementType type, String name, Class<T> c, NElementDeserializer<T> d) {
        registrations.add(new Registration<>(new NElementType[]{type}, new String[]{name}, NNameSelectorStrategy.EXACT, c, d));
    }

    public <T> NElementDeserializerBuilder<T> deserializerBuilderOf(Class<T> c) {
        return new NElementDeserializerBuilder<>(c);
    }

    @SuppressWarnings("unchecked")
    public <T> T toObject(NElement element, Class<T> type) {
        return (T) toObject(element, (Type) type);
    }

    Object toObject(NElement e, Type type) {
        Class<?> raw = rawClass(type);
        if (raw == null || raw == Object.class) {
            return natural(e);
        }
        if (e == null) {
            e = NElement.ofNull();
        }
        if (NElement.class.isAssignableFrom(raw)) {
            if (raw.isInstance(e)) {
                return e;
            }
            throw new IllegalArgumentException("expected " + raw.getSimpleName() + ", found " + e);
        }
        boolean registered = false;
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration<?> r = registrations.get(i);
            if (r.type == raw) {
                if (r.accepts(e)) {
                    return r.deserializer.deserialize(e, this);
                }
                registered = true;
            }
        }
        if (registered && !e.isNull()) {
            throw new IllegalArgumentException("unsupported " + raw.getSimpleName() + " : " + e);
        }
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration<?> r = registrations.get(i);
            if (r.type != raw && r.type.isAssignableFrom(raw) && r.accepts(e)) {
                Object o = r.deserializer.deserialize(e, this);
                if (o == null || raw.isInstance(o)) {
                    return o;
                }
                throw new IllegalArgumentException(e + " gives a " + o.getClass().getSimpleName() + ", not a " + raw.getSimpleName());
            }
        }
        if (e.isNull()) {
            return raw.isPrimitive() ? primitiveDefault(raw) : null;
        }
        Object scalar = scalar(e, raw);
        if (scalar != null) {
            return scalar;
        }
        if (raw.isArray()) {
            Type ct = type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType() : raw.getComponentType();
            List<NElement> items = items(e);
            Object a = Array.newInstance(raw.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(a, i, toObject(items.get(i), ct));
            }
            return a;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> c = SortedSet.class.isAssignableFrom(raw) ? new TreeSet<>()
                    : Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            for (NElement x : items(e)) {
                c.add(toObject(x, typeArg(type, 0)));
            }
            return c;
        }
        if (Map.class.isAssignableFrom(raw)) {
            return map(e, raw, type);
        }
        return new NElementDeserializerBuilder<>(raw).build().deserialize(e, this);
    }

    private Object map(NElement e, Class<?> raw, Type type) {
        if (!(e instanceof NListContainerElement)) {
            throw new IllegalArgumentException("expected an object for " + raw.getSimpleName() + ", found " + e);
        }
        boolean props = Properties.class.isAssignableFrom(raw);
        Map<Object, Object> m = props ? new Properties() : new LinkedHashMap<>();
        for (NElement x : ((NListContainerElement) e).children()) {
            Object k;
            Object v;
            if (x.isPair()) {
                NPairElement p = (NPairElement) x;
                k = props ? toObject(p.key(), String.class) : toObject(p.key(), typeArg(type, 0));
                v = props ? toObject(p.value(), String.class) : toObject(p.value(), typeArg(type, 1));
            } else {
                k = props ? toObject(x, String.class) : toObject(x, typeArg(type, 0));
                v = null;
            }
            if (props && (k == null || v == null)) {
                continue;
            }
            m.put(k, v);
        }
        return m;
    }

    private static List<NElement> items(NElement e) {
        if (e.isAnyArray() || e.isAnyTuple()) {
            return ((NListContainerElement) e).children();
        }
        List<NElement> one = new ArrayList<>();
        one.add(e);
        return one;
    }

    /** String, boxed or primitive numbers and booleans, Character and enums; null for other types */
    private Object scalar(NElement e, Class<?> raw) {
        if (raw == String.class || raw == CharSequence.class) {
            if (e.isAnyString() || e.isNumber() || e.isBoolean()) {
                return e.asStringValue().get();
            }
            return e.toString();
        }
        if (raw == Boolean.class || raw == boolean.class) {
            return require(e.asBooleanValue().orNull(), "a boolean", e);
        }
        if (raw == Character.class || raw == char.class) {
            String s = e.asStringValue().orNull();
            if (s == null || s.length() != 1) {
                throw new IllegalArgumentException("expected a character, found " + e);
            }
            return s.charAt(0);
        }
        if (raw.isEnum()) {
            String s = require(e.asStringValue().orNull(), "a " + raw.getSimpleName() + " name", e);
            for (Object c : raw.getEnumConstants()) {
                if (NNameSelectorStrategy.FORMAT_INSENSITIVE.matches(((Enum<?>) c).name(), s)) {
                    return c;
                }
            }
            throw new IllegalArgumentException("invalid " + raw.getSimpleName() + " : " + s);
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            Number n = require(e.asNumberValue().orNull(), "a number", e);
            if (raw == int.class || raw == Integer.class) {
                return n.intValue();
            }
            if (raw == long.class || raw == Long.class) {
                return n.longValue();
            }
            if (raw == double.class || raw == Double.class) {
                return n.doubleValue();
            }
            if (raw == float.class || raw == Float.class) {
                return n.floatValue();
            }
            if (raw == short.class || raw == Short.class) {
                return n.shortValue();
            }
            if (raw == byte.class || raw == Byte.class) {
                return n.byteValue();
            }
            if (raw == BigInteger.class) {
                return new BigDecimal(n.toString()).toBigInteger();
            }
            if (raw == BigDecimal.class) {
                return new BigDecimal(n.toString());
            }
            if (raw.isInstance(n)) {
                return n;
            }
        }
        return null;
    }

    private static <X> X require(X value, String what, NElement e) {
        if (value == null) {
            throw new IllegalArgumentException("expected " + what + ", found " + e);
        }
        return value;
    }

    private static Object primitiveDefault(Class<?> c) {
        if (c == boolean.class) {
            return false;
        }
        if (c == char.class) {
            return '\0';
        }
        return Array.get(Array.newInstance(c, 1), 0);
    }

    /** the plain Java value: null, Boolean, Number, String, List, or Map for objects of pairs */
    Object natural(NElement e) {
        if (e == null || e.isNull()) {
            return null;
        }
        if (e.isBoolean()) {
            return e.asBooleanValue().get();
        }
        if (e.isNumber()) {
            return e.asNumberValue().get();
        }
        if (e.isAnyString()) {
            return e.asStringValue().get();
        }
        if (e.isPair()) {
            Map<Object, Object> m = new LinkedHashMap<>();
            m.put(natural(((NPairElement) e).key()), natural(((NPairElement) e).value()));
            return m;
        }
        if (e instanceof NListContainerElement) {
            List<NElement> children = ((NListContainerElement) e).children();
            if (e.isAnyObject() && children.stream().allMatch(NElement::isPair)) {
                Map<Object, Object> m = new LinkedHashMap<>();
                for (NElement x : children) {
                    m.put(natural(((NPairElement) x).key()), natural(((NPairElement) x).value()));
                }
                return m;
            }
            List<Object> all = new ArrayList<>();
            for (NElement x : children) {
                all.add(natural(x));
            }
            return all;
        }
        return e.toString();
    }

    private static Class<?> rawClass(Type t) {
        if (t == null) {
            return null;
        }
        if (t instanceof Class) {
            return (Class<?>) t;
        }
        if (t instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) t).getRawType());
        }
        if (t instanceof GenericArrayType) {
            Class<?> c = rawClass(((GenericArrayType) t).getGenericComponentType());
            return c == null ? Object[].class : Array.newInstance(c, 0).getClass();
        }
        if (t instanceof WildcardType) {
            Type[] up = ((WildcardType) t).getUpperBounds();
            return up.length == 0 ? null : rawClass(up[0]);
        }
        return null;
    }

    private static Type typeArg(Type t, int i) {
        if (t instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) t).getActualTypeArguments();
            if (i < args.length) {
                return args[i];
            }
        }
        return null;
    }

    private static final class Registration<T> {
        private final NElementType[] types;
        private final String[] names;
        private final NNameSelectorStrategy strategy;
        private final Class<T> type;
        private final NElementDeserializer<T> deserializer;

        Registration(NElementType[] types, String[] names, NNameSelectorStrategy strategy, Class<T> type, NElementDeserializer<T> deserializer) {
            this.types = types.clone();
            this.names = names == null ? null : names.clone();
            this.strategy = strategy == null ? NNameSelectorStrategy.EXACT : strategy;
            this.type = type;
            this.deserializer = deserializer;
        }

        boolean accepts(NElement e) {
            NElementType et = e.type();
            boolean ok = false;
            for (NElementType t : types) {
                if (t == et || (t == NElementType.OBJECT && et.isAnyObject()) || (t == NElementType.ARRAY && et.isAnyArray())
                        || (t == NElementType.TUPLE && et.isAnyTuple())) {
                    ok = true;
                    break;
                }
            }
            if (!ok || names == null) {
                return ok;
            }
            String n = e instanceof NNamedElement ? ((NNamedElement) e).name().orNull() : null;
            if (n == null) {
                return false;
            }
            for (String name : names) {
                if (strategy.matches(n, name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
