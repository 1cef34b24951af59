/*
 * Handles connections whose protocol is "", "http", "https" or "jvmon". validate normalizes the
 * settings, and visit fetches one JSON map with a GET to the URL plus endpoint. Each key is
 * renamed by strip and prefix and optionally tested with a filter expression, and the kept entries
 * are reported to the visitor. A failed request reports nothing.
 */
package net.obnevex.jvmon.impl.remote;

import java.util.HashMap;
import java.util.Map;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceRunContext;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.nuts.expr.NExprContextBuilder;
import net.obnevex.nuts.expr.NExprMutableContext;
import net.obnevex.nuts.expr.NExprVarResolver;
import net.obnevex.nuts.net.NHttpClient;
import net.obnevex.nuts.net.NHttpRequest;
import net.obnevex.nuts.util.NLiteral;
import net.obnevex.nuts.util.NStringUtils;

public class JvmOnSourceRemoteExtensionJvmon implements JvmOnSourceRemoteExtension {
    @Override
    public ConfigSourceRemote2 validate(String id, JvmOnSourceRemoteConnectionConfig c) {
        switch (id) {
            case "":
            case "http":
            case "https":
            case "jvmon": {
                ConfigSourceRemote2 d2 = new ConfigSourceRemote2();
                // The empty protocol, which comes from a URL starting with a colon, is recorded as
                // http.
                d2.protocol = id.isEmpty() ? "http" : id;
                d2.conf = c;
                d2.url = NLiteral.of(NStringUtils.stripToNull(c.url)).asString().orElse("http://localhost:7651");
                d2.username = NLiteral.of(NStringUtils.stripToNull(c.username)).asString().orElse("");
                d2.password = NLiteral.of(NStringUtils.stripToNull(c.password)).asString().orElse("");
                d2.filter = NLiteral.of(NStringUtils.stripToNull(c.filter)).asString().orElse("");
                d2.transform = NLiteral.of(NStringUtils.stripToNull(c.transform)).asString().orElse("");
                d2.prefix = NLiteral.of(NStringUtils.stripToNull(c.prefix)).asString().orElse("");
                d2.strip = NLiteral.of(NStringUtils.stripToNull(c.strip)).asString().orElse("");
                // Every field ends up non-null, which visit relies on when it calls isEmpty. The
                // endpoint defaults to "live".
                d2.endpoint = NLiteral.of(NStringUtils.stripToNull(c.endpoint)).asString().orElse("live");
                return d2;
            }
        }
        return null;
    }

    @Override
    public void visit(JvmOnSourceRunContext context, JvmOnSourceRemoteConfig configSource, ConfigSourceRemote2 db) {
        NamePathVisitor visitor = context.visitor();
        NHttpClient cli = NHttpClient.of();
        String url = db.url;
        if (!url.endsWith("/")) {
            url += "/";
        }
        url += db.endpoint;
        NHttpRequest req = cli.GET(url);
        // Basic authentication is sent only when a username is set; an empty password is then sent
        // as is.
        if (!db.username.isEmpty()) {
            req.authorizationBasic(db.username, db.password);
        }
        Map<String, Object> responseMap = null;
        try {
            responseMap = req.run()
                    .contentAsJsonMap();
        } catch (Exception ex) {
            return;
        }
        if (responseMap != null) {
            NExprMutableContext exprContext = null;
            Map<String, Object> varsMap = null;
            // The expression context is built once per visit and bound to varsMap, so filling that
            // map before each evaluation changes what the filter sees. If building fails, the
            // filter is skipped and every entry is kept.
            if (!db.filter.isEmpty()) {
                try {
                    varsMap = new HashMap<>();
                    exprContext = NExprContextBuilder.of()
                            .declareVars(NExprVarResolver.ofMap(varsMap))
                            .buildMutable();
                } catch (Exception e) {
                    //ignore
                }
            }
            for (Map.Entry<String, Object> e : responseMap.entrySet()) {
                String p = e.getKey();
                Object rawValue = e.getValue();
                // Strip runs before prefix. For example, key "jvm.mem" with strip "jvm." and
                // prefix "app." becomes "app.mem", while a key that does not start with strip
                // keeps its text.
                if (!db.strip.isEmpty()
                        && p.startsWith(db.strip)) {
                    p = p.substring(db.strip.length());
                }
                if (!db.prefix.isEmpty()) {
                    p = db.prefix + p;
                }
                if (exprContext != null) {
                    varsMap.put("path", p);
                    varsMap.put("value", rawValue);
                    varsMap.put("rawPath", e.getKey());
                    try {
                        // The filter is parsed again for each entry. Here path is the renamed key
                        // and rawPath is the original one.
                        Object result = exprContext.parse(db.filter).get().eval(exprContext).orNull();
                        // Only a Boolean false drops the entry; any other result, or an error
                        // during evaluation, keeps it.
                        if (result instanceof Boolean && !(Boolean) result) {
                            continue;
                        }
                    } catch (Exception e1) {
                        //ignore
                    }
                }
                visitor.visitPrimitive(JvmOnParam.parse(p), rawValue, false);
            }
        }
    }

}
