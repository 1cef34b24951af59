/*
 * Holds a from string and a to string, built either empty or from both values. clone and copy
 * return a field-for-field copy.
 */
package net.obnevex.jvmon.api.commands.dump;

public class JvmOnRelabelRule implements Cloneable {
    public String from;
    public String to;

    public JvmOnRelabelRule(){

    }
    public JvmOnRelabelRule(String from,String to){
        this.from=from;
        this.to=to;
    }

    /**
     * A shallow copy is enough because both fields are immutable strings.
     */
    @Override
    public JvmOnRelabelRule clone() {
        try {
            return (JvmOnRelabelRule) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public JvmOnRelabelRule copy() {
        return clone();
    }
}
