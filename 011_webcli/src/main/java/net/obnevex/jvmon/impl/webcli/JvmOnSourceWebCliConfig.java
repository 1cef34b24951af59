/*
 * Holds the settings `parse` reads for one web source: target, HTTP method, four timeouts in
 * seconds, and auth map.
 */
package net.obnevex.jvmon.impl.webcli;

import java.util.Map;

import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;

public class JvmOnSourceWebCliConfig extends JvmOnSourceConfig {
    public String name;
    public String url;
    public String method;
    int loginConnectTimeout = 30;
    int loginReadTimeout = 30;
    int connectTimeout = 30;
    int readTimeout = 30;
    public Map<String, Object> auth;
}
