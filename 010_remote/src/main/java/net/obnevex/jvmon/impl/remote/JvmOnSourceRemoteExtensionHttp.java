/*
 * Handles connections whose protocol is "http-post". validate fills blank settings with defaults,
 * and visit posts the filter and transform as a JSON body. It then reports each entry of the
 * response's "result" map to the visitor. A failed request leaves the visitor untouched.
 */
package net.obnevex.jvmon.impl.remote;

import java.util.HashMap;
import java.util.Map;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceRunContext;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.nuts.net.NHttpClient;
import net.obnevex.nuts.util.NLiteral;
import net.obnevex.nuts.util.NStringUtils;

public class JvmOnSourceRemoteExtensionHttp implements JvmOnSourceRemoteExtension {
    @Override
    public void visit(JvmOnSourceRunContext context, JvmOnSourceRemoteConfig configSource, ConfigSourceRemote2 db) {
        NamePathVisitor visitor = context.visitor();
        NHttpClient cli = NHttpClient.of();
        Map<String, Object> m = null;
        String token = auth(context,configSource,db);
        try {
            Map<Object, Object> request = new HashMap<>();
            request.put("filter", db.filter);
            request.put("transform", db.transform);

            // "http-post" only selects this form: the request itself goes over plain http.
            m = cli.POST("http" + db.url.substring(db.url.indexOf(':'))).jsonRequestBody(request)
                    .authorizationBearer(token)
                    .run().contentAsJsonMap();
        } catch (Exception e) {
            // an unreachable server yields no values
        }
        if (m != null) {
            // Only a map under "result" is read. Each key is parsed as a parameter path, and each
            // value is passed on as a primitive.
            if (m.get("result") instanceof Map) {
                Map<String, Object> mmap = (Map) m.get("result");
                for (Map.Entry<String, Object> e : mmap.entrySet()) {
                    visitor.visitPrimitive(JvmOnParam.parse(e.getKey()), e.getValue(), false);
                }
            }
        }
    }

    private String auth(JvmOnSourceRunContext context, JvmOnSourceRemoteConfig configSource, ConfigSourceRemote2 db) {
        // authentication is not implemented: no token is produced
        return null;
    }

    @Override
    public ConfigSourceRemote2 validate(String id, JvmOnSourceRemoteConnectionConfig c) {
        switch (id) {
            case "http-post": {
                ConfigSourceRemote2 d2 = new ConfigSourceRemote2();
                d2.protocol = "http-post";
                d2.conf = c;
                // Blank settings fall back to defaults: a local URL on port 7651 and empty strings
                // for the others. Prefix, strip and endpoint are passed on unchanged, nulls
                // included.
                d2.url = NLiteral.of(NStringUtils.stripToNull(c.url)).asString().orElse("http://localhost:7651");
                d2.username = NLiteral.of(NStringUtils.stripToNull(c.username)).asString().orElse("");
                d2.password = NLiteral.of(NStringUtils.stripToNull(c.password)).asString().orElse("");
                d2.filter = NLiteral.of(NStringUtils.stripToNull(c.filter)).asString().orElse("");
                d2.transform = NLiteral.of(NStringUtils.stripToNull(c.transform)).asString().orElse("");
                d2.prefix = c.prefix;
                d2.strip = c.strip;
                d2.endpoint = c.endpoint;
                return d2;
            }
        }
        // Any other protocol is left for other handlers.
        return null;
    }
}
