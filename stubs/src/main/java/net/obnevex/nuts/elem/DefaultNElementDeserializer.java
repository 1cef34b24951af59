// Stand-in for the outside nuts library (not the real library): the field-by-field deserializer made by NElementDeserializerBuilder.
package net.obnevex.nuts.elem;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

class DefaultNElementDeserializer<T> implements NElementDeserializer<T> {
    private final Class<T> type;
    private final boolean lenient;
    private final boolean booleanDefaultTrue;
    private final Function<NElementDeserializerFactoryContext<T>, ? extends T> instanceFactory;
    private final Predicate<NElementDeserializerContext<T>> onUnsupportedChild;
    private final Predicate<NElementDeserializerContext<T>> onUnsupportedParam;

    DefaultNElementDeserializer(NElementDeserializerBuilder<T> b) {
        this.type = b.type;
        this.lenient = b.lenient;
        this.booleanDefaultTrue = b.booleanDefaultTrue;
        this.instanceFactory = b.instanceFactory;
        this.onUnsupportedChild = b.onUnsupportedChild;
        this.onUnsupportedParam = b.onUnsupportedParam;
    }

    @Override
    public T deserialize(NElement element, NElementMapperStore store) {
        T instance;
        if (instanceFactory != null) {
            instance = instanceFactory.apply(new NElementDeserializerFactoryContext<T>() {
                @Override
                public NElement element() {
                    return element;
                }

                @Override
                public <X> X toObject(NElement e, Class<X> c) {
                    return store.toObject(e, c);
                }
            });
            if (instance == null) {
                return null;
            }
        } else {
            instance = newInstance(element);
        }
        if (!(element instanceof NListContainerElement)) {
            if (instanceFactory != null) {
                return instance;
            }
            throw new IllegalArgumentException("cannot map " + element + " to " + type.getSimpleName());
        }
        List<NElement> params = element instanceof NParametrizedContainerElement
                ? ((NParametrizedContainerElement) element).params().orElse(Collections.emptyList())
                : Collections.emptyList();
        for (NElement p : new ArrayList<>(params)) {
            apply(instance, p, true, store);
        }
        for (NElement c : new ArrayList<>(((NListContainerElement) element).children())) {
            apply(instance, c, false, store);
        }
        return instance;
    }

    private T newInstance(NElement element) {
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            throw new IllegalArgumentException("cannot map " + element + " to " + type.getSimpleName() + ": no deserializer for this kind of element");
        }
        try {
            Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (InvocationTargetException ex) {
            throw new IllegalArgumentException("cannot create " + type.getSimpleName() + ": " + ex.getCause(), ex.getCause());
        } catch (ReflectiveOperationException | RuntimeException ex) {
            throw new IllegalArgumentException("cannot create " + type.getSimpleName() + ": " + ex, ex);
        }
    }

    @SuppressWarnings("unchecked")
    private void apply(T instance, NElement item, boolean param, NElementMapperStore store) {
        if (item.isSimplePair()) {
            NPairElement p = (NPairElement) item;
            Property prop = Property.find(instance.getClass(), p.key().asStringValue().get());
            if (prop != null) {
                Object value = store.toObject(p.value(), prop.type);
                Object current = prop.current(instance);
                if (current instanceof Map && value instanceof Map) {
                    // a map the instance already holds (e.g. filled by the instanceFactory) is updated, not replaced
                    ((Map<Object, Object>) current).putAll((Map<?, ?>) value);
                } else {
                    prop.set(instance, value, item);
                }
                return;
            }
        } else if (booleanDefaultTrue && item.isAnyString()) {
            Property prop = Property.find(instance.getClass(), item.asStringValue().get());
            if (prop != null && (prop.type == boolean.class || prop.type == Boolean.class)) {
                prop.set(instance, true, item);
                return;
            }
        }
        Predicate<NElementDeserializerContext<T>> handler = param ? onUnsupportedParam : onUnsupportedChild;
        if (handler != null && handler.test(new NElementDeserializerContext<T>() {
            @Override
            public T instance() {
                return instance;
            }

            @Override
            public NElement element() {
                return item;
            }

            @Override
            public NElement field() {
                return item;
            }

            @Override
            public <X> X toObject(NElement e, Class<X> c) {
                return store.toObject(e, c);
            }
        })) {
            return;
        }
        if (!lenient) {
            throw new IllegalArgumentException("unsupported " + (param ? "param " : "entry ") + item + " for " + instance.getClass().getSimpleName());
        }
    }

    /** a setter setX(v) or else a field x of the class or its superclasses */
    private static final class Property {
        private final Method setter;
        private final Field field;
        private final Type type;

        private Property(Method setter, Field field) {
            this.setter = setter;
            this.field = field;
            this.type = setter != null ? setter.getGenericParameterTypes()[0] : field.getGenericType();
        }

        static Property find(Class<?> c, String key) {
            if (key == null || key.isEmpty()) {
                return null;
            }
            String nk = normalize(key);
            for (boolean exact : new boolean[]{true, false}) {
                for (Method m : c.getMethods()) {
                    if (m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers()) && m.getName().length() > 3 && m.getName().startsWith("set")) {
                        String n = m.getName().substring(3);
                        if (exact ? n.equals(Character.toUpperCase(key.charAt(0)) + key.substring(1)) : normalize(n).equals(nk)) {
                            return new Property(m, null);
                        }
                    }
                }
                for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                    for (Field f : k.getDeclaredFields()) {
                        int mod = f.getModifiers();
                        if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                            continue;
                        }
                        if (exact ? f.getName().equals(key) : normalize(f.getName()).equals(nk)) {
                            return new Property(null, f);
                        }
                    }
                }
            }
            return null;
        }

        private static String normalize(String s) {
            StringBuilder sb = new StringBuilder();
            for (char ch : s.toCharArray()) {
                if (ch != '-' && ch != '_' && ch != ' ') {
                    sb.append(Character.toLowerCase(ch));
                }
            }
            return sb.toString();
        }

        /** the field's current value; null for a setter-only property */
        Object current(Object instance) {
            if (field == null) {
                return null;
            }
            try {
                field.setAccessible(true);
                return field.get(instance);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                return null;
            }
        }

        void set(Object instance, Object value, NElement from) {
            try {
                if (setter != null) {
                    setter.invoke(instance, value);
                } else {
                    field.setAccessible(true);
                    field.set(instance, value);
                }
            } catch (InvocationTargetException ex) {
                throw new IllegalArgumentException("cannot set " + from + ": " + ex.getCause(), ex.getCause());
            } catch (ReflectiveOperationException | RuntimeException ex) {
                throw new IllegalArgumentException("cannot set " + from + ": " + ex, ex);
            }
        }
    }
}
