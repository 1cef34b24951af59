/*
 * Builds Bean descriptions for classes by reflection and caches them by fully qualified class
 * name. load collects properties in two passes over the class and its superclasses, stopping
 * before Object. The first pass registers one-argument setX methods. The second pass adds declared
 * fields, which become the setter only for properties that no method supplied. getOrLoad fills the
 * cache on first use, while put can register a Bean for any name by hand.
 */
package net.obnevex.jvmon.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class BeanRepository {
    private Map<String,Bean> beans=new HashMap<String,Bean>();

    public Bean get(String name){
        return beans.get(name);
    }
    public void put(String name, Bean bean){
        beans.put(name,bean);
    }
    /**
     * The cache key is Class.getName(), so classes that share a name under different class loaders
     * share one cached Bean.
     */
    public Bean getOrLoad(Class cls){
        String beanName=cls.getName();
        Bean bean = get(beanName);
        if(bean==null){
            bean=load(cls);
            beans.put(beanName, bean);
        }
        return bean;
    }
    public Bean load(Class cls) {
        // Each class is popped before its superclass is pushed, so the walk goes from cls up
        // towards Object. The subclass is seen first, and its setter wins when a superclass
        // declares one for the same property.
        Stack<Class> stack=new Stack<>();
        stack.push(cls);
        Map<String,DefaultBeanProperty> properties=new HashMap<>();
        while(!stack.isEmpty()){
            Class c = stack.pop();
            Class superclass = c.getSuperclass();
            for (Method declaredMethod : c.getDeclaredMethods()) {
                String name = declaredMethod.getName();
                // A method counts as a setter only if it takes exactly one parameter and its name
                // is "set" followed by an upper-case letter. Its return type and static modifier
                // are not checked.
                if(declaredMethod.getParameterCount()==1){
                    if(name.startsWith("set") && name.length()>3 && Character.isUpperCase(name.charAt(3))){
                        // The property name is the rest of the name with its first letter
                        // lower-cased, so "setMaxSize" gives "maxSize".
                        String fname = Character.toLowerCase(name.charAt(3))+ ""+name.substring(4);
                        DefaultBeanProperty o = properties.get(fname);
                        if (o != null) {
                            // The first setter found for a name is kept. Among overloads in one
                            // class, the order of getDeclaredMethods is not specified, so which
                            // overload wins is not fixed.
                            if (o.getSetter() == null) {
                                // setAccessible lets private and protected setters be invoked as
                                // well.
                                declaredMethod.setAccessible(true);
                                o.setSetter(new BeanSetter() {
                                    @Override
                                    public void set(Object instance, Object value) {
                                        try {
                                            declaredMethod.invoke(instance, value);
                                        }catch(Exception ex){
                                            // Reflection failures, including an exception thrown
                                            // by the setter itself, reach the caller wrapped as
                                            // IllegalArgumentException.
                                            throw new IllegalArgumentException(ex);
                                        }
                                    }
                                });
                            }
                        }else{
                            // The property type comes from the setter's parameter, not from any
                            // field of the same name.
                            properties.put(fname,o=new DefaultBeanProperty(fname,declaredMethod.getParameters()[0].getType()));
                            if (o.getSetter() == null) {
                                declaredMethod.setAccessible(true);
                                o.setSetter(new BeanSetter() {
                                    @Override
                                    public void set(Object instance, Object value) {
                                        try {
                                            declaredMethod.invoke(instance, value);
                                        }catch(Exception ex){
                                            throw new IllegalArgumentException(ex);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
            if(superclass!=null && !Object.class.equals(superclass)){
                stack.push(superclass);
            }
        }

        // The second pass walks the same class chain over declared fields, so a field with no
        // matching setter still becomes a writable property.
        stack.push(cls);
        while(!stack.isEmpty()) {
            Class c = stack.pop();
            Class superclass = c.getSuperclass();
            for (Field declaredField : c.getDeclaredFields()) {
                String fname=declaredField.getName();
                DefaultBeanProperty o = properties.get(fname);
                if(o!=null){
                    // A property that already has a method setter keeps it. The field is only used
                    // when no setter was found.
                    if (o.getSetter() == null) {
                        declaredField.setAccessible(true);
                        o.setSetter(new BeanSetter() {
                            @Override
                            public void set(Object instance, Object value) {
                                try {
                                    declaredField.set(instance,value);
                                }catch(Exception ex){
                                    throw new IllegalArgumentException(ex);
                                }
                            }
                        });
                    }
                }else {
                    // A new property created from a field takes the field's declared type.
                    properties.put(fname,o=new DefaultBeanProperty(fname, declaredField.getType()));
                    if (o.getSetter() == null) {
                        declaredField.setAccessible(true);
                        o.setSetter(new BeanSetter() {
                            @Override
                            public void set(Object instance, Object value) {
                                try {
                                    declaredField.set(instance,value);
                                }catch(Exception ex){
                                    throw new IllegalArgumentException(ex);
                                }
                            }
                        });
                    }
                }
            }
            if(superclass!=null && !Object.class.equals(superclass)){
                stack.push(superclass);
            }
        }
        // The resulting Bean is new on each call, so load itself never consults or updates the
        // cache.
        Bean b=new Bean(cls.getName());
        for (Map.Entry<String, DefaultBeanProperty> stringDefaultBeanPropertyEntry : properties.entrySet()) {
            b.add(stringDefaultBeanPropertyEntry.getValue());
        }
        return b;
    }
}
