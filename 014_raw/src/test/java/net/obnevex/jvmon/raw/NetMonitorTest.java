package net.obnevex.jvmon.raw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetMonitorTest {

    @TempDir
    Path dir;

    @Test
    void snapshotGoesToAllLogAndLinesOverThresholdToEvents() throws Exception {
        NetMonitor.ALL_LOG_FILE = dir.resolve("all.log").toString();
        NetMonitor.EVENTS_LOG_FILE = dir.resolve("events.log").toString();
        String nl = System.lineSeparator();
        // nethogs -t output; the threshold is the default 500 KB/s
        NetMonitor.processSnapshot("Adding local address: 127.0.0.1" + nl + "Ethernet link detected" + nl + nl
                + "Refreshing:" + nl
                + "/usr/bin/curl/11455/0\t0.224609\t0" + nl
                + "java/2839/0\t207.275\t600.5" + nl
                + "127.0.0.1:18088-127.0.0.1:52208/0/0\t2707.92\t0" + nl
                + "unknown TCP/0/0\t2.59258\t0" + nl);

        List<String> all = Files.readAllLines(dir.resolve("all.log"));
        assertEquals(3, all.size());
        assertTrue(all.get(0).contains(";/usr/bin/curl;11455;"), all.get(0));
        assertTrue(all.get(1).contains(";java;2839;"), all.get(1));
        assertTrue(all.get(2).contains(";127.0.0.1:18088-127.0.0.1:52208;0;"), all.get(2));
        List<String> events = Files.readAllLines(dir.resolve("events.log"));
        assertEquals(2, events.size());
        assertTrue(events.get(0).contains("High network activity: java (pid 2839) Recv=207"), events.get(0));
        assertTrue(events.get(1).contains("High network activity: 127.0.0.1:18088-127.0.0.1:52208 (pid 0) Recv=2707"), events.get(1));
    }

    @Test
    void logRotatesByLineCountKeepingFiveArchives() throws Exception {
        String log = dir.resolve("all.log").toString();
        for (int i = 1; i <= 7; i++) {
            NetMonitor.logEvent("m" + i, log, 1);
        }
        assertEquals(List.of("m7"), Files.readAllLines(Path.of(log)));
        assertEquals(List.of("m6"), Files.readAllLines(Path.of(log + ".1")));
        assertEquals(List.of("m2"), Files.readAllLines(Path.of(log + ".5")));
        assertFalse(Files.exists(Path.of(log + ".6")));
    }
}
