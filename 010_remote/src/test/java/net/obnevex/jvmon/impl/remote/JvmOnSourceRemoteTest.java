package net.obnevex.jvmon.impl.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import net.obnevex.jvmon.JvmOnApp;
import net.obnevex.jvmon.api.config.JvmOnConfig;
import net.obnevex.jvmon.api.util.ItemLocation;
import net.obnevex.jvmon.config.marshaller.ConfigMarshaller;

class JvmOnSourceRemoteTest {

    @Test
    void readsTheLiveValuesOfTheServerCommand() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // the server starts and stays up; the dump feeds it one pass after a second
        JvmOnApp server = app("server{ port:" + port + " username:\"u\" password:\"p\" }"
                + " dump{ sources:[disk()] repeatCount:1 repeatPeriod:\"1s\" }");
        server.run();
        try {
            Set<String> served = server.service.findLiveValuesDtos().keySet();
            assertFalse(served.isEmpty());
            Map<String, Object> read = remoteDump(port, "p");
            assertEquals(served.stream().map(k -> "r." + k).collect(Collectors.toSet()), read.keySet());
            assertTrue(remoteDump(port, "wrong").isEmpty());
        } finally {
            server.dispose();
        }
    }

    private static Map<String, Object> remoteDump(int port, String password) {
        JvmOnApp app = app("dump{ sources:[remote(url:\"http://localhost:" + port + "\" username:\"u\" password:\""
                + password + "\" prefix:\"r.\")] immediate repeatCount:1 }");
        app.run();
        return app.service.findLiveValuesDtos();
    }

    private static JvmOnApp app(String commands) {
        JvmOnApp app = new JvmOnApp();
        app.add(ConfigMarshaller.loadConfigFromString("jvmon{ " + commands + " }", JvmOnConfig.class, ItemLocation.root("test")));
        return app;
    }
}
