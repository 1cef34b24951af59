/*
 * Holds the named properties of one class, keyed by property name, as built by
 * BeanRepository.load.
 */
package net.obnevex.jvmon.util;

import java.util.HashMap;
import java.util.Map;

public class Bean {
    private String name;

    public Bean(String name) {
        this.name = name;
    }

    /**
     * A property added under a name that is already present replaces the earlier one.
     */
    private Map<String, BeanProperty> props=new HashMap<>();
    public void add(BeanProperty property){
        props.put(property.getName(),property);
    }

    public BeanProperty findProperty(String name) {
        return props.get(name);
    }

    public BeanProperty[] getProperties() {
        return props.values().toArray(new BeanProperty[0]);
    }

    /**
     * Unlike findProperty, this method rejects unknown names with an exception instead of
     * returning null.
     */
    public BeanProperty getProperty(String name) {
        BeanProperty found=findProperty(name);
        if(found==null){
            throw new IllegalArgumentException("not found");
        }
        return found;
    }
}
