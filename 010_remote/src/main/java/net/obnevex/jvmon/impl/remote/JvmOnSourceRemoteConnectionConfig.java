/*
 * Holds the settings of one remote connection. clone is a field-by-field copy, which gives an
 * independent copy because every field is an immutable String.
 */
package net.obnevex.jvmon.impl.remote;

public class JvmOnSourceRemoteConnectionConfig implements Cloneable {
    public String url;
    public String username;
    public String password;
    public String prefix;
    public String strip;
    public String filter;
    public String transform;
    public String endpoint;

    @Override
    public JvmOnSourceRemoteConnectionConfig clone() {
        try {
            return (JvmOnSourceRemoteConnectionConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not expected to happen, since the class implements Cloneable.
            throw new RuntimeException(e);
        }
    }

    public JvmOnSourceRemoteConnectionConfig copy() {
        return clone();
    }
}
