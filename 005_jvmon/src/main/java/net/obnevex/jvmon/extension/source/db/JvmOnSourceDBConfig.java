/*
 * Holds the settings parsed for a database source; values stay raw here, and extensions apply
 * defaults when they validate them. copy delegates to clone, which casts the superclass clone, and
 * toString prints every field as a "db" tuple.
 */
package net.obnevex.jvmon.extension.source.db;

import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.nuts.elem.NElement;

public class JvmOnSourceDBConfig extends JvmOnSourceConfig implements Cloneable {

    public String dbType;
    public String host;
    public int port;

    public String database;
    public String username;
    public String password;
    /**
     * Read from topTablesBySize; 0 when absent.
     */
    public int topTablesBySize;

    @Override
    public JvmOnSourceDBConfig clone() {
        JvmOnSourceDBConfig c = null;
        // No try/catch is needed because the superclass clone, as called here, declares no checked
        // exception.
        c = (JvmOnSourceDBConfig) super.clone();
        return c;
    }
    @Override
    public JvmOnSourceDBConfig copy() {
        return clone();
    }
    public String toString() {
        return NElement.ofTuple("db",
                NElement.ofPair("dbType", NElement.ofString(dbType)),
                NElement.ofPair("host", NElement.ofString(host)),
                NElement.ofPair("port", NElement.ofInt(port)),
                NElement.ofPair("database", NElement.ofString(database)),
                NElement.ofPair("username", NElement.ofString(username)),
                NElement.ofPair("password", NElement.ofString(password)),
                NElement.ofPair("topTablesBySize", NElement.ofInt(topTablesBySize))
        ).toString();
    }

}
