/*
 * Base settings of one command: app and server ids, variables, an enabled flag, silence entries, a
 * relative path and a location. revalidate fills the fields that setters or deserialization left
 * null and also trims and checks the app id, so values read before it runs may still be null.
 * check repeats only the app id test and changes nothing. clone and copy return a duplicate whose
 * location, variables and silence array are separate from the source's.
 */
package net.obnevex.jvmon.api.commands;

import java.util.Arrays;
import java.util.Properties;

import net.obnevex.jvmon.api.util.ItemLocation;
import net.obnevex.nuts.util.NBlankable;

public class JvmOnCommand implements Cloneable {

    /**
     * Marked transient, so Java serialization skips it. When it is null, revalidate puts in its
     * place a location built from two nulls.
     */
    private transient ItemLocation location;
    private String appId;
    private String serverId;
    private Properties vars;
    private Boolean enabled;
    public String[] silence;
    public String relativePath = null;

    /**
     * Example: appId " app1 " becomes "app1", "my app" or "a;b" throws, and null becomes NoApp. A
     * non-null appId that trims to empty also throws instead of falling back to NoApp.
     */
    public JvmOnCommand revalidate() {
        if (location == null) {
            location = new ItemLocation(null, null);
        }
        if (enabled == null) {
            enabled = true;
        }
        if (enabled == null) {
            enabled = true;
        }
        if (appId != null) {
            appId = appId.trim();
            if (appId.contains(" ") || appId.contains(";") || appId.length() == 0) {
                throw new IllegalArgumentException("Unsupported appId=" + appId);
            }
        }
        if (NBlankable.isBlank(appId)) {
            appId = "NoApp";
        }
        if (NBlankable.isBlank(serverId)) {
            serverId = "NoServer";
        }
        if (vars == null) {
            vars = new Properties();
        }
        if (silence == null) {
            silence = new String[0];
        }
        return this;
    }

    /**
     * Unlike revalidate it does not trim first, so " app1" fails here on its leading space.
     */
    public void check() {
        if (appId != null) {
            if (appId.contains(" ") || appId.contains(";") || appId.length() == 0) {
                throw new IllegalArgumentException("Unsupported appId=" + appId);
            }
        }
    }

    public ItemLocation getLocation() {
        return location;
    }

    public JvmOnCommand setLocation(ItemLocation location) {
        this.location = location;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public JvmOnCommand setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getServerId() {
        return serverId;
    }

    public JvmOnCommand setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public Properties getVars() {
        return vars;
    }

    public JvmOnCommand setVars(Properties vars) {
        this.vars = vars;
        return this;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public JvmOnCommand setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @Override
    protected JvmOnCommand clone() {
        // super.clone is shallow, so the location, variables and silence array are replaced below;
        // the copy can then be edited without touching this command, while the strings stay shared
        // because they are immutable.
        try {
            JvmOnCommand c = (JvmOnCommand) super.clone();
            if (c.location != null) {
                c.location = c.location.copy();
            }
            if (c.vars != null) {
                c.vars = new Properties();
                c.vars.putAll(vars);
            }
            if (c.silence != null) {
                c.silence = Arrays.copyOf(c.silence, c.silence.length);
            }
            return c;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public String getRelativePath() {
        return relativePath;
    }

    public JvmOnCommand setRelativePath(String relativePath) {
        this.relativePath = relativePath;
        return this;
    }

    public JvmOnCommand copy() {
        return clone();
    }
}
