package net.obnevex.jvmon.extension.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class JvmOnNotifierSlackTest {

    @Test
    void postsTheAlertToTheWebhookAndKeepsTheContent(@TempDir Path dir) throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        HttpServer hook = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        hook.createContext("/hook", ex -> {
            String post = ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
            posts.add(post);
        });
        hook.start();
        try {
            NotifierDumpRun.run(dir, "slack(webhook:\"http://localhost:" + hook.getAddress().getPort() + "/hook\")", null);
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertNotNull(post);
            assertTrue(post.startsWith("POST {") && post.contains("JvmOn alert t/s") && post.matches("(?s).* used \\d+ > 1.*"), post);
            try (Stream<Path> s = Files.walk(dir.resolve("events/slack"))) {
                assertEquals(1, s.filter(p -> p.endsWith("slack-content.json")).count());
            }
        } finally {
            hook.stop(0);
        }
    }

    @Test
    void unreachableWebhookIsLoggedOnce(@TempDir Path dir) throws Exception {
        String err = NotifierDumpRun.run(dir, "slack(webhook:\"http://localhost:1/hook\")", "SEND SLACK");
        assertEquals(1, err.split("FAILED SEND SLACK", -1).length - 1, err);
    }
}
