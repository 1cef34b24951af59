/*
 * Holds server options: a username and password, a port and a flag for disabling authentication.
 * The fields are public, and each fluent setter returns this so calls can be chained.
 */
package net.obnevex.jvmon.commands.server;

import net.obnevex.jvmon.api.commands.JvmOnCommand;

public class JvmOnServerCommand extends JvmOnCommand implements Cloneable {
    public String username;
    public String password;
    /**
     * Stays 0 unless setPort is called.
     */
    public int port;
    /**
     * Defaults to false, so authentication stays enabled unless the flag is set.
     */
    public boolean disableAuthentication;
    public boolean isDisableAuthentication() {
        return disableAuthentication;
    }

    public JvmOnServerCommand setDisableAuthentication(boolean disableAuthentication) {
        this.disableAuthentication = disableAuthentication;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public JvmOnServerCommand setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public JvmOnServerCommand setPassword(String password) {
        this.password = password;
        return this;
    }
    public int getPort() {
        return port;
    }
    public JvmOnServerCommand setPort(int port) {
        this.port = port;
        return this;
    }
}
