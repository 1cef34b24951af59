package net.obnevex.jvmon.impl.webcli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import net.obnevex.jvmon.JvmOnApp;
import net.obnevex.jvmon.api.config.JvmOnConfig;
import net.obnevex.jvmon.api.util.ItemLocation;
import net.obnevex.jvmon.config.marshaller.ConfigMarshaller;

class JvmOnSourceWebCliTest {

    @Test
    void probesAnEndpointAndAnUnreachablePort() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", ex -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        }).setAuthenticator(new BasicAuthenticator("test") {
            @Override
            public boolean checkCredentials(String username, String password) {
                return "u".equals(username) && "p".equals(password);
            }
        });
        http.start();
        int down;
        try (ServerSocket s = new ServerSocket(0)) {
            down = s.getLocalPort();
        }
        try {
            JvmOnApp app = new JvmOnApp();
            app.add(ConfigMarshaller.loadConfigFromString("jvmon{ dump{ sources:["
                    + "webcli(url:\"http://localhost:" + http.getAddress().getPort() + "/\" name:\"up\" auth:{username:\"u\" password:\"p\"})"
                    + " webcli(url:\"http://localhost:" + down + "/\" name:\"down\" timeout:2)"
                    + "] immediate repeatCount:1 } }", JvmOnConfig.class, ItemLocation.root("test")));
            app.run();
            Map<String, Object> v = app.service.findLiveValuesDtos();
            String up = "net.obnevex.jvmon.extensions.webcli.up.";
            assertEquals(200, ((Number) v.get(up + "status")).intValue());
            assertEquals(true, v.get(up + "success"));
            assertEquals(5L, ((Number) v.get(up + "contentLength")).longValue());
            assertTrue(((Number) v.get(up + "timeMs")).longValue() >= 0);
            String dn = "net.obnevex.jvmon.extensions.webcli.down.";
            assertEquals(-1, ((Number) v.get(dn + "status")).intValue());
            assertEquals(true, v.get(dn + "error"));
            assertEquals(false, v.get(dn + "success"));
        } finally {
            http.stop(0);
        }
    }
}
