package net.obnevex.jvmon.commands.server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.JvmEventListener;
import net.obnevex.jvmon.api.visitor.JvmOnMapVisitorListener;
import net.obnevex.jvmon.api.visitor.JvmOnNamePathEvent;
import net.obnevex.jvmon.service.JvmOnServiceImpl;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.nuts.expr.NExprContextBuilder;
import net.obnevex.nuts.expr.NExprMutableContext;
import net.obnevex.nuts.expr.NExprVarResolver;
import net.obnevex.nuts.text.NMsg;

/**
 * HTTP server of the "server" command. Its two listeners receive the values and events of the
 * dump commands of this process; they are kept in a service of its own (live values, last known
 * values, one hour of history, the last 100 events) and served as JSON:
 * <ul>
 * <li>GET /live : path to value of the latest pass (what the remote source reads)</li>
 * <li>GET /all : path to last known value</li>
 * <li>GET /events : recent events</li>
 * <li>GET /history?path=p&amp;window=ms : history of the first path matching p (all paths when
 * absent), within the last window ms (all kept samples when absent or 0)</li>
 * <li>GET /plot : the plot variables (numeric paths grouped by parent)</li>
 * <li>POST / with {"filter":expr} : {"result": live values} (the remote source's http-post form);
 * a filter sees path, value and rawPath and drops the entries where it gives false</li>
 * </ul>
 * Requests need basic authentication with the command's username and password unless
 * disableAuthentication is set.
 */
public class JvmonWebServer {

    private final JvmOnServerCommand command;
    private final JvmOnServiceImpl store = new JvmOnServiceImpl();
    private final JvmWebServerService webService;
    private final List<Runnable> stopListeners = new ArrayList<>();
    private final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
    private HttpServer server;
    private ExecutorService executor;

    private final JvmEventListener eventsListener = new JvmEventListener() {
        @Override
        public void onStartVisit() {
            for (JvmEventListener l : store.getEventsListeners()) {
                l.onStartVisit();
            }
        }

        @Override
        public void onEvent(JvmOnNamePathEvent event) {
            for (JvmEventListener l : store.getEventsListeners()) {
                l.onEvent(event);
            }
        }
    };

    private final JvmOnMapVisitorListener valuesListener = new JvmOnMapVisitorListener() {
        @Override
        public void onStartVisit() {
            for (JvmOnMapVisitorListener l : store.getValuesListeners()) {
                l.onStartVisit();
            }
        }

        @Override
        public void onNamePathValue(JvmOnNamePathEvent event) {
            for (JvmOnMapVisitorListener l : store.getValuesListeners()) {
                l.onNamePathValue(event);
            }
        }

        @Override
        public void onEndVisit(ValuesTracker valuesTracker) {
            for (JvmOnMapVisitorListener l : store.getValuesListeners()) {
                l.onEndVisit(valuesTracker);
            }
        }
    };

    public JvmonWebServer(JvmOnServerCommand command) {
        this.command = command;
        this.webService = new JvmWebServerService(command, store);
    }

    public JvmEventListener getEventsListener() {
        return eventsListener;
    }

    public JvmOnMapVisitorListener getValuesListener() {
        return valuesListener;
    }

    /**
     * Called once the server has stopped (or failed to start).
     */
    public void addStopListener(Runnable r) {
        synchronized (stopListeners) {
            stopListeners.add(r);
        }
    }

    /**
     * Binds the command's port (0 picks a free one) and serves on background threads. A port that
     * cannot be bound is logged and stops the server.
     */
    public synchronized void startAsync() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(command.getPort()), 0);
        } catch (IOException e) {
            JvmOnLog.log(NMsg.ofC("[Server] cannot listen on port %s : %s", command.getPort(), e).asError());
            stop();
            return;
        }
        HttpContext context = server.createContext("/", this::handle);
        if (!command.isDisableAuthentication()) {
            context.setAuthenticator(new BasicAuthenticator("jvmon") {
                @Override
                public boolean checkCredentials(String username, String password) {
                    return Objects.equals(nonNull(command.getUsername()), username)
                            && Objects.equals(nonNull(command.getPassword()), password);
                }
            });
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        JvmOnLog.log(NMsg.ofC("[Server] listening on port %s%s", getPort(),
                command.isDisableAuthentication() ? " (no authentication)" : ""));
    }

    /**
     * The bound port, -1 when not started.
     */
    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /**
     * Stops serving and runs the stop listeners.
     */
    public void stop() {
        synchronized (this) {
            if (server != null) {
                server.stop(0);
                server = null;
            }
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
        }
        List<Runnable> all;
        synchronized (stopListeners) {
            all = new ArrayList<>(stopListeners);
            stopListeners.clear();
        }
        for (Runnable r : all) {
            r.run();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            while (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            if ("GET".equals(method)) {
                switch (path) {
                    case "/live":
                        send(ex, 200, store.findLiveValuesDtos());
                        return;
                    case "/all":
                        send(ex, 200, store.findAllValuesDtos());
                        return;
                    case "/events":
                        send(ex, 200, store.findRecentEventsDtos());
                        return;
                    case "/history": {
                        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                        long window = 0;
                        if (q.get("window") != null) {
                            try {
                                window = Long.parseLong(q.get("window").trim());
                            } catch (NumberFormatException e) {
                                send(ex, 400, error("invalid window: " + q.get("window")));
                                return;
                            }
                        }
                        send(ex, 200, store.findHistoryDtos(q.get("path"), window));
                        return;
                    }
                    case "/plot":
                        send(ex, 200, webService.buildPlotVars());
                        return;
                }
            } else if ("POST".equals(method) && "/".equals(path)) {
                Map<?, ?> request;
                try (Reader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
                    request = gson.fromJson(r, Map.class);
                } catch (RuntimeException e) {
                    send(ex, 400, error("invalid request body"));
                    return;
                }
                Object filter = request == null ? null : request.get("filter");
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("result", filter(store.findLiveValuesDtos(), filter == null ? "" : filter.toString().trim()));
                send(ex, 200, result);
                return;
            }
            send(ex, 404, error("not found: " + method + " " + path));
        } catch (Exception e) {
            JvmOnLog.log(NMsg.ofC("[Server] %s %s failed : %s", ex.getRequestMethod(), ex.getRequestURI(), e).asError());
            send(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /**
     * Same rule as the remote source's filter: only a false result drops an entry.
     */
    private Map<String, Object> filter(Map<String, Object> values, String filter) {
        if (filter.isEmpty()) {
            return values;
        }
        Map<String, Object> vars = new HashMap<>();
        NExprMutableContext exprContext = NExprContextBuilder.of()
                .declareVars(NExprVarResolver.ofMap(vars))
                .buildMutable();
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            vars.put("path", e.getKey());
            vars.put("value", e.getValue());
            vars.put("rawPath", e.getKey());
            try {
                Object r = exprContext.parse(filter).get().eval(exprContext).orNull();
                if (r instanceof Boolean && !(Boolean) r) {
                    continue;
                }
            } catch (Exception ignored) {
                // an entry the filter cannot evaluate is kept
            }
            result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    private void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> error(String message) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("error", message);
        return m;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> m = new HashMap<>();
        if (rawQuery != null) {
            for (String kv : rawQuery.split("&")) {
                int i = kv.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
                String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
                m.put(k, v);
            }
        }
        return m;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
