/*
 * Defines a protocol handler for remote connections. validate returns null for a protocol the
 * handler does not serve; otherwise it returns a ConfigSourceRemote2 with normalized values, which
 * visit then reads to fetch and report values.
 */
package net.obnevex.jvmon.impl.remote;

import net.obnevex.jvmon.api.extension.source.JvmOnSourceRunContext;

public interface JvmOnSourceRemoteExtension {
    void visit(JvmOnSourceRunContext context, JvmOnSourceRemoteConfig configSource, ConfigSourceRemote2 db);

    ConfigSourceRemote2 validate(String id, JvmOnSourceRemoteConnectionConfig c);

    class ConfigSourceRemote2 {
        JvmOnSourceRemoteConnectionConfig conf;
        String protocol;
        String username;
        String password;
        String filter;
        String transform;
        String url;
        String prefix;
        String strip;
        String endpoint;

    }
}
