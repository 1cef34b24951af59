/*
 * Checks an HTTP endpoint as a monitoring source and reports timing and outcome metrics for each
 * visit. `parse` turns a list-container config element into a `JvmOnSourceWebCliConfig`, setting
 * auth to basic when a username is given and to jwt when a loginUrl is given. `visit` builds the
 * request from that config and adds credentials. For jwt it first tries a token cached in
 * `jwtTokens` and logs in when there is no token or the token is rejected. It then runs the
 * request and reports six values under a name built from the config id or name.
 */
package net.obnevex.jvmon.impl.webcli;

import java.util.HashMap;
import java.util.Map;

import net.obnevex.jvmon.api.commands.dump.JvmOnSourceRequiredSource;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.source.JvmOnSource;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceRunContext;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.util.JvmOnTsonUtils;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NListContainerElement;
import net.obnevex.nuts.expr.NExprContextBuilder;
import net.obnevex.nuts.expr.NExprMutableContext;
import net.obnevex.nuts.expr.NExprVarResolver;
import net.obnevex.nuts.net.NHttpClient;
import net.obnevex.nuts.net.NHttpMethod;
import net.obnevex.nuts.net.NHttpRequest;
import net.obnevex.nuts.net.NHttpResponse;
import net.obnevex.nuts.time.NDuration;
import net.obnevex.nuts.util.NStringUtils;

public class JvmOnSourceWebCli implements JvmOnSource {

    /**
     * Bearer tokens keyed by the config's id, kept on this instance across visit calls so a login
     * is repeated only when no token is cached or the probe with it fails.
     */
    private final Map<String, String> jwtTokens = new HashMap<>();

    public JvmOnSourceWebCli() {
    }

    @Override
    public String[] names() {
        return new String[]{"webcli"};
    }

    @Override
    public JvmOnSourceConfig parse(NElement configSource) {
        // Only list-container elements are accepted; any other element throws
        // IllegalArgumentException.
        if (configSource.isListContainer()) {
            NListContainerElement itemObj = configSource.asListContainer().get();
            JvmOnSourceWebCliConfig c = new JvmOnSourceWebCliConfig();
            // Shared source settings are filled in before the webcli-specific keys below.
            JvmOnTsonUtils.parseDefaultJvmOnSourceConfig(configSource, c);
            c.url = JvmOnTsonUtils.stringArg(itemObj, "url").orNull();
            // With no name given, the url doubles as the name.
            c.name = JvmOnTsonUtils.stringArg(itemObj, "name").orElse(c.url);
            c.method = JvmOnTsonUtils.stringArg(itemObj, "method").orNull();
            // Timeouts chain their defaults: with none configured, read is 30 and connect,
            // loginConnect and loginRead all inherit 30 through read or connect.
            c.readTimeout = JvmOnTsonUtils.intArg(itemObj, "readTimeout", "timeout").orElse(30);
            c.connectTimeout = JvmOnTsonUtils.intArg(itemObj, "connectTimeout", "timeout").orElse(c.readTimeout);
            c.loginConnectTimeout = JvmOnTsonUtils.intArg(itemObj, "loginConnectTimeout", "timeout").orElse(c.connectTimeout);
            c.loginReadTimeout = JvmOnTsonUtils.intArg(itemObj, "loginReadTimeout", "timeout").orElse(c.readTimeout);
            NElement authElem = itemObj.get("auth").orNull();
            // Auth is read only from an object; username wins over loginUrl, and if neither is
            // present auth stays an empty map, so visit finds no type and sends no credentials.
            if (authElem != null && authElem.isObject()) {
                NListContainerElement authObj = authElem.asListContainer().get();
                c.auth = new HashMap<>();
                String type = authElem.type().name().toLowerCase();
                if (authObj.get("username").isPresent()) {
                    c.auth.put("type", "basic");
                    c.auth.put("username", JvmOnTsonUtils.stringArg(authObj, "username").orNull());
                    c.auth.put("password", JvmOnTsonUtils.stringArg(authObj, "password").orNull());
                } else if (authObj.get("loginUrl").isPresent()) {
                    c.auth.put("type", "jwt");
                    c.auth.put("loginUrl", JvmOnTsonUtils.stringArg(authObj, "loginUrl").orNull());
                    c.auth.put("loginBody", JvmOnTsonUtils.stringArg(authObj, "loginBody").orNull());
                    c.auth.put("tokenPath", JvmOnTsonUtils.stringArg(authObj, "tokenPath").orNull());
                    c.auth.put("refreshUrl", JvmOnTsonUtils.stringArg(authObj, "refreshUrl").orNull());
                }
            }
            return c;
        }
        throw new IllegalArgumentException("expected object");
    }

    @Override
    public Class<? extends JvmOnSourceConfig>[] configTypes() {
        return new Class[]{JvmOnSourceWebCliConfig.class};
    }

    @Override
    public boolean acceptRequirement(JvmOnSourceConfig sourceConfig, JvmOnSourceRequiredSource required) {
        return sourceConfig instanceof JvmOnSourceWebCliConfig;
    }

    private JvmOnParam baseName(JvmOnSourceWebCliConfig configSource) {
        // Metric names are rooted here, using the id when it is non-blank and otherwise the name.
        return JvmOnParam.parse("net.obnevex.jvmon.extensions.webcli").resolve(NStringUtils.firstNonBlank(configSource.id,configSource.name));
    }

    @Override
    public JvmOnIterateOp visit(JvmOnSourceRunContext context) {
        JvmOnSourceWebCliConfig ep = (JvmOnSourceWebCliConfig) context.sourceConfig();
        JvmOnParam base = baseName(ep);
        // Replaced by the main request's start time on success, so timeMs then excludes probe and
        // login; after an exception it still covers everything since here.
        long start = System.currentTimeMillis();
        // -1 marks that no response status was obtained.
        int status = -1;
        long contentLength = 0;
        int error = 0;
        int timeout = 0;

        try {
            NHttpClient cli = NHttpClient.of();
            NHttpRequest req = cli.req(resolveMethodOr(ep.method, NHttpMethod.GET)).uri(ep.url);
            // A negative timeout leaves the client's own default in place.
            if (ep.connectTimeout >= 0) {
                req.connectTimeout(NDuration.ofSeconds(ep.connectTimeout));
            }
            if (ep.readTimeout >= 0) {
                req.readTimeout(NDuration.ofSeconds(ep.readTimeout));
            }

            if (ep.auth != null) {
                String authType = (String) ep.auth.get("type");
                if ("basic".equals(authType)) {
                    String u = (String) ep.auth.get("username");
                    String p = (String) ep.auth.get("password");
                    // Missing credentials are sent as empty strings rather than skipped.
                    req.authorizationBasic(u == null ? "" : u, p == null ? "" : p);
                } else if ("jwt".equals(authType)) {
                    String currentToken = jwtTokens.get(ep.id);
                    boolean needsLogin = currentToken == null;

                    // probe with the cached token and log in again when it is rejected
                    if (!needsLogin) {
                        // The probe sends the real request with the cached token; a 401, 403 or
                        // any exception triggers a fresh login.
                        req.authorizationBearer(currentToken);
                        NHttpResponse respTest = null;
                        try {
                            respTest = req.run();
                            status = respTest.intStatusCode();
                            if (status == 401 || status == 403) {
                                needsLogin = true;
                            }
                        } catch (Exception ex) {
                            needsLogin = true;
                        }
                    }

                    if (needsLogin) {
                        String loginUrl = (String) ep.auth.get("loginUrl");
                        String loginMethod = (String) ep.auth.get("loginMethod");
                        String loginBody = (String) ep.auth.get("loginBody");
                        String tokenPath = (String) ep.auth.get("tokenPath");

                        // The login request defaults to POST and uses its own timeouts.
                        NHttpRequest loginReq = cli.req(resolveMethodOr(loginMethod, NHttpMethod.POST)).uri(loginUrl);
                        if (ep.loginConnectTimeout >= 0) {
                            loginReq.connectTimeout(NDuration.ofSeconds(ep.loginConnectTimeout));
                        }
                        if (ep.loginReadTimeout >= 0) {
                            loginReq.readTimeout(NDuration.ofSeconds(ep.loginReadTimeout));
                        }
                        if (loginBody != null) loginReq.requestBody(loginBody);

                        NHttpResponse loginResp = loginReq.run();
                        Map<String, Object> json = loginResp.contentAsJsonMap();
                        // The token is found by evaluating tokenPath as an expression whose
                        // variables are the login JSON's top-level keys; if the JSON, path or
                        // result is null, nothing is cached and the request keeps any header
                        // already set.
                        if (json != null && tokenPath != null) {
                            NExprMutableContext ectx=NExprContextBuilder.of().declareVars(
                                    NExprVarResolver.ofMap(json)
                            ).buildMutable();
                            Object res = ectx.parse(tokenPath).get().eval(ectx).orNull();
                            if (res != null) {
                                currentToken = String.valueOf(res);
                                jwtTokens.put(ep.id, currentToken);
                                req.authorizationBearer(currentToken);
                            }
                        }
                    }
                }
            }

            long execStart = System.currentTimeMillis();
            // Resets the probe's status so a failure in the main run reports -1 instead of the
            // probe's code.
            status = -1;
            NHttpResponse resp = req.run();
            status = resp.intStatusCode();
            byte[] bytes = resp.contentAsBytes();
            // A null body counts as zero bytes.
            contentLength = bytes == null ? 0 : bytes.length;
            long execEnd = System.currentTimeMillis();
            // Restarts the timer so timeMs measures only this final request.
            start = execStart;
        } catch (Exception e) {
            error = 1;
            // A timeout is recognised when the exception class name contains "Timeout" or its
            // message contains "timeout" in any case.
            if (e.getClass().getName().contains("Timeout") || (e.getMessage() != null && e.getMessage().toLowerCase().contains("timeout"))) {
                timeout = 1;
            }
        }

        long timeMs = System.currentTimeMillis() - start;
        context.visitor().visitPrimitive(base.resolve("timeMs"), timeMs, false);
        context.visitor().visitPrimitive(base.resolve("status"), status, false);
        // Integer division picks out the 2xx range: 204/100 is 2, which counts as success, while
        // -1/100 is 0, which does not.
        context.visitor().visitPrimitive(base.resolve("success"), status / 100 == 2, false);
        context.visitor().visitPrimitive(base.resolve("contentLength"), contentLength, false);
        // An error is either an exception or a status of 400 or above, so a 404 response counts as
        // an error even though the request itself completed.
        context.visitor().visitPrimitive(base.resolve("error"), error > 0 || status >= 400, false);
        context.visitor().visitPrimitive(base.resolve("timeout"), timeout, false);
        return JvmOnIterateOp.CONTINUE;
    }

    /**
     * A blank or unparsable method falls back to the given default, and a null default falls back
     * to GET.
     */
    private NHttpMethod resolveMethodOr(String method, NHttpMethod nHttpMethod) {
        if (NStringUtils.strip(method).isEmpty()) {
            return nHttpMethod == null ? NHttpMethod.GET : nHttpMethod;
        }
        return NHttpMethod.parse(method).orElse(nHttpMethod == null ? NHttpMethod.GET : nHttpMethod);
    }

}
