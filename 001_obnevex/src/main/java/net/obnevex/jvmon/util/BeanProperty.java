/*
 * One writable property of a bean: its name, its declared type and a way to set it on an instance.
 */
package net.obnevex.jvmon.util;

public interface BeanProperty {
    String getName();
    Class getType();
    void set(Object instance, Object value);
}
