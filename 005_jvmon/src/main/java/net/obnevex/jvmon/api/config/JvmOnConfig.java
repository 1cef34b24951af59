/*
 * Holds a configuration: identifying strings, a set of variables and the list of commands. copy
 * returns a duplicate that can be changed without altering the original's command array or
 * variables.
 */
package net.obnevex.jvmon.api.config;

import java.util.Arrays;
import java.util.Properties;

import net.obnevex.jvmon.api.commands.JvmOnCommand;

public class JvmOnConfig implements Cloneable {

    public String jvmOnVersion;
    public String appId;
    public String serverId;
    public Properties vars;
    public String revision;
    public String desc;
    public JvmOnCommand[] commands;

    @Override
    protected JvmOnConfig clone() {
        try {
            JvmOnConfig u = (JvmOnConfig) super.clone();
            // Each non-null command is replaced by its own copy() in a fresh array; null slots
            // stay null.
            if (u.commands != null) {
                u.commands = Arrays.copyOf(u.commands, u.commands.length);
                for (int i = 0; i < u.commands.length; i++) {
                    if (u.commands[i] != null) {
                        u.commands[i] = u.commands[i].copy();
                    }
                }
            }
            if (u.vars != null) {
                // A new Properties receives the original's entries through putAll. A defaults
                // table behind the original Properties is not carried over.
                u.vars = new Properties();
                u.vars.putAll(this.vars);
            }
            return u;
        } catch (CloneNotSupportedException ex) {
            // The class implements Cloneable, so this branch is not expected to run; the checked
            // exception is wrapped as unchecked.
            throw new IllegalArgumentException(ex);
        }
    }

    public JvmOnConfig copy() {
        return clone();
    }

}
