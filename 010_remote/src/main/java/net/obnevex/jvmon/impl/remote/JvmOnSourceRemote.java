/*
 * Implements the "remote" source. parse turns a configuration element into a
 * JvmOnSourceRemoteConfig, and visit walks its connections. For each connection, visit picks a
 * protocol handler from the URL prefix and lets that handler push values into the run context's
 * visitor. Handlers are tried in list order, and the first whose validate returns non-null takes
 * the connection. A connection with no URL or no colon is skipped, and a handler whose visit
 * throws does not stop the remaining connections.
 */
package net.obnevex.jvmon.impl.remote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obnevex.jvmon.api.commands.dump.JvmOnSourceRequiredSource;
import net.obnevex.jvmon.api.extension.source.JvmOnSource;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceRunContext;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.util.JvmOnTsonUtils;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NListContainerElement;

public class JvmOnSourceRemote implements JvmOnSource {
    /**
     * Order matters here. The jvmon handler is asked first, so it takes "", "http", "https" and
     * "jvmon". Only "http-post" reaches the HTTP handler, and any other protocol is served by
     * neither.
     */
    private List<JvmOnSourceRemoteExtension> extensions = new ArrayList<>(Arrays.asList(
            new JvmOnSourceRemoteExtensionJvmon(),
            new JvmOnSourceRemoteExtensionHttp()
    ));

    @Override
    public String[] names() {
        return new String[]{"remote"};
    }

    @Override
    public JvmOnSourceConfig parse(NElement element) {
        JvmOnSourceRemoteConfig c = new JvmOnSourceRemoteConfig();
        NListContainerElement obj = element.asListContainer().get();
        // The shared source settings are read by the common helper before the remote-specific
        // keys. Each key left out of the element stays null.
        JvmOnTsonUtils.parseDefaultJvmOnSourceConfig(element, c);
        c.username = JvmOnTsonUtils.stringArg(obj, "username").orNull();
        c.password = JvmOnTsonUtils.stringArg(obj, "password").orNull();
        c.filter = JvmOnTsonUtils.stringArg(obj, "filter").orNull();
        c.transform = JvmOnTsonUtils.stringArg(obj, "transform").orNull();
        c.url = JvmOnTsonUtils.stringArg(obj, "url").orNull();
        c.prefix = JvmOnTsonUtils.stringArg(obj, "prefix").orNull();
        c.strip = JvmOnTsonUtils.stringArg(obj, "strip").orNull();
        c.endpoint = JvmOnTsonUtils.stringArg(obj, "endpoint").orNull();
        NElement connsElem = obj.get("connections").orNull();
        // A "connections" value that is not an array is ignored, and array items that are not
        // objects are dropped. An array with no objects therefore leaves an empty list, which
        // visit treats the same as no list at all.
        if (connsElem != null && connsElem.isArray()) {
            c.connections = new ArrayList<>();
            for (NElement item : connsElem.asArray().get()) {
                if (item.isObject()) {
                    NListContainerElement itemObj = item.asListContainer().get();
                    JvmOnSourceRemoteConnectionConfig cc = new JvmOnSourceRemoteConnectionConfig();
                    cc.url = JvmOnTsonUtils.stringArg(itemObj, "url").orNull();
                    cc.username = JvmOnTsonUtils.stringArg(itemObj, "username").orNull();
                    cc.password = JvmOnTsonUtils.stringArg(itemObj, "password").orNull();
                    cc.prefix = JvmOnTsonUtils.stringArg(itemObj, "prefix").orNull();
                    cc.strip = JvmOnTsonUtils.stringArg(itemObj, "strip").orNull();
                    cc.filter = JvmOnTsonUtils.stringArg(itemObj, "filter").orNull();
                    cc.transform = JvmOnTsonUtils.stringArg(itemObj, "transform").orNull();
                    cc.endpoint = JvmOnTsonUtils.stringArg(itemObj, "endpoint").orNull();
                    c.connections.add(cc);
                }
            }
        }
        return c;
    }

    @Override
    public Class<? extends JvmOnSourceConfig>[] configTypes() {
        return new Class[]{JvmOnSourceRemoteConfig.class};
    }

    @Override
    public JvmOnIterateOp visit(JvmOnSourceRunContext context) {
        JvmOnSourceRemoteConfig configSource = (JvmOnSourceRemoteConfig) context.sourceConfig();
        List<JvmOnSourceRemoteConnectionConfig> conns = configSource.connections;
        // Without any listed connection, the top-level fields form a single connection, so a plain
        // url setting works without a connections array.
        if (conns == null || conns.isEmpty()) {
            JvmOnSourceRemoteConnectionConfig fallback = new JvmOnSourceRemoteConnectionConfig();
            fallback.url = configSource.url;
            fallback.username = configSource.username;
            fallback.password = configSource.password;
            fallback.filter = configSource.filter;
            fallback.transform = configSource.transform;
            fallback.prefix = configSource.prefix;
            fallback.strip = configSource.strip;
            fallback.endpoint = configSource.endpoint;
            conns = Arrays.asList(fallback);
        }

        for (JvmOnSourceRemoteConnectionConfig cc : conns) {
            if (cc.url == null) {
                continue;
            }
            int dot = cc.url.indexOf(":");
            if (dot < 0) {
                continue;
            }
            String protocol = cc.url.substring(0, dot).toLowerCase().trim();
            for (JvmOnSourceRemoteExtension extension : extensions) {
                JvmOnSourceRemoteExtension.ConfigSourceRemote2 rem = extension.validate(protocol, cc);
                if (rem != null) {
                    try {
                        extension.visit(context, configSource, rem);
                    } catch (Exception e) {
                        // a failing connection must not stop the others
                    }
                    // Only the first matching handler serves a connection, whether or not its
                    // visit succeeded.
                    break;
                }
            }
        }
        // Iteration continues whether or not any connection was served.
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public boolean acceptRequirement(JvmOnSourceConfig source, JvmOnSourceRequiredSource requiredSource) {
        // Any remote config is accepted, whatever source is required.
        if (source instanceof JvmOnSourceRemoteConfig) {
            return true;
        }
        return false;
    }
}
