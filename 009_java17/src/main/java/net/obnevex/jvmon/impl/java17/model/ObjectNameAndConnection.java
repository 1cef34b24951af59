/*
 * Holds an MBean ObjectName together with the MBeanServerConnection it belongs to, plus an index
 * and a size given by the caller. All fields are set once in the constructor and only read
 * afterwards.
 */
package net.obnevex.jvmon.impl.java17.model;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class ObjectNameAndConnection {
    private ObjectName name;
    private int index;
    private int size;
    private MBeanServerConnection connection;

    public ObjectNameAndConnection(ObjectName name, int index, int size, MBeanServerConnection connection) {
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
        // Prints only the class name with empty braces, none of the fields.
        return "ObjectNameAndConnection{" +
                '}';
    }
}
