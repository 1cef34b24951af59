/*
 * A callback that writes one value into a given instance. BeanRepository backs it with either a
 * setter method or a field.
 */
package net.obnevex.jvmon.util;

public interface BeanSetter {
    void set(Object instance,Object value);
}
