/*
 * A mutable BeanProperty whose writes are delegated to a pluggable BeanSetter. BeanRepository
 * fills in its name and type first and then attaches the setter.
 */
package net.obnevex.jvmon.util;

public class DefaultBeanProperty implements BeanProperty{
    private String name;
    private Class type;
    private BeanSetter setter;

    /**
     * A setter must be attached before set is called, otherwise this throws NullPointerException.
     * Every property built by BeanRepository.load gets one at creation.
     */
    @Override
    public void set(Object instance, Object value) {
        setter.set(instance,value);
    }

    public DefaultBeanProperty(String name, Class type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /**
     * The mutators return this so that calls can be chained.
     */
    public DefaultBeanProperty setName(String name) {
        this.name = name;
        return this;
    }

    public Class getType() {
        return type;
    }

    public DefaultBeanProperty setType(Class type) {
        this.type = type;
        return this;
    }

    public BeanSetter getSetter() {
        return setter;
    }

    public DefaultBeanProperty setSetter(BeanSetter setter) {
        this.setter = setter;
        return this;
    }
}
