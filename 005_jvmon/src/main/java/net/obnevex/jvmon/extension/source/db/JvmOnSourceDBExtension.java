/*
 * Contract for database-specific handlers: validate returns resolved connection settings for a
 * supported normalized dbType, or null, and visit then queries with those settings.
 */
package net.obnevex.jvmon.extension.source.db;

import net.obnevex.jvmon.api.extension.source.JvmOnSourceRunContext;

public interface JvmOnSourceDBExtension {
    void visit(JvmOnSourceRunContext context, JvmOnSourceDBConfig configSource, ConfigSourceDB2 db);

    ConfigSourceDB2 validate(String dbType, JvmOnSourceDBConfig config);

    class ConfigSourceDB2 {
        JvmOnSourceDBConfig db;
        String dbType;
        String host;
        String username;
        String password;
        int port;
        String dbName;
        String url;
    }
}
