/*
 * Holds an application's monitoring configuration as public fields, and produces copies that do
 * not share the command array, the variables or the silence array with the source.
 */
package net.obnevex.jvmon.api.config;

import java.util.Arrays;
import java.util.Properties;

import net.obnevex.jvmon.api.commands.JvmOnCommand;

public class JvmOnConfig implements Cloneable{
    public String jvmOnVersion;
    public String appId;
    public String serverId;
    public Properties vars;
    public String revision;
    public String desc;
    public String[] silence;
    public JvmOnCommand[] commands;

    @Override
    protected JvmOnConfig clone()  {
        // super.clone gives a shallow copy. Each non-null array and the property set are then
        // replaced, and every non-null command is replaced by its own copy(); null slots stay
        // null.
        try {
            JvmOnConfig u = (JvmOnConfig) super.clone();
            if(u.commands!=null) {
                u.commands = Arrays.copyOf(u.commands,u.commands.length);
                for (int i = 0; i < u.commands.length; i++) {
                    if (u.commands[i] != null) {
                        u.commands[i] = u.commands[i].copy();
                    }
                }
            }
            if(u.vars!=null){
                // The new Properties has no defaults and receives only the entries held directly
                // in vars.
                u.vars=new Properties();
                u.vars.putAll(vars);
            }
            if(u.silence!=null) {
                u.silence = Arrays.copyOf(u.silence,u.silence.length);
            }
            return u;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public JvmOnConfig copy() {
        return clone();
    }
}
