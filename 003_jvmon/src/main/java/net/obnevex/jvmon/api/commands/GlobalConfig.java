/*
 * Holds the top-level settings shared by a set of commands: an app id, a server id, the
 * JvmOnCommand list, a Properties of variables and a silence array, each behind a getter and a
 * setter that returns this so calls can be chained.
 */
package net.obnevex.jvmon.api.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class GlobalConfig {

    private String appId;
    private String serverId;
    private List<JvmOnCommand> commands = new ArrayList<>();
    private Properties vars;
    /**
     * Starts as an empty array and setSilence never stores null.
     */
    private String[] silence = new String[0];

    public String[] getSilence() {
        return silence;
    }

    /**
     * A null argument becomes an empty array and any other is cloned, so later edits to the
     * caller's array do not reach this config.
     */
    public GlobalConfig setSilence(String[] silence) {
        this.silence = (silence == null) ? new String[0] : silence.clone();
        return this;
    }

    public Properties getVars() {
        return vars;
    }

    public GlobalConfig setVars(Properties vars) {
        this.vars = vars;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public GlobalConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getServerId() {
        return serverId;
    }

    public GlobalConfig setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public List<JvmOnCommand> getCommands() {
        return commands;
    }

    public GlobalConfig setCommands(List<JvmOnCommand> commands) {
        this.commands = commands;
        return this;
    }
}
