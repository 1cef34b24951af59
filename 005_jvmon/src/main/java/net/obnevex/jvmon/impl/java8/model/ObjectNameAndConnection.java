/*
 * Carries one MBean name together with the connection it came from and its position among the
 * names returned by one query. This lets the visitor tell, when an object ends, whether it was the
 * last one in that list.
 */
package net.obnevex.jvmon.impl.java8.model;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class ObjectNameAndConnection {
    private ObjectName name;
    /**
     * Zero-based position of this name in a query result holding size entries.
     */
    private int index;
    private int size;
    private MBeanServerConnection connection;

    public ObjectNameAndConnection(ObjectName name,int index,int size,MBeanServerConnection connection) {
        this.name = name;
        this.index = index;
        this.size = size;
        this.connection = connection;
    }

    public ObjectName getName() {
        return name;
    }

    public MBeanServerConnection getConnection() {
        return connection;
    }

    public int getIndex() {
        return index;
    }

    public int getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "ObjectNameAndConnection{"
                +'}';
    }
}
