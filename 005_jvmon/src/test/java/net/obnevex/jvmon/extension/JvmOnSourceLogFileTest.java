package net.obnevex.jvmon.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JvmOnSourceLogFileTest {

    @Test
    void aggregatesValuesPerGroupWithinTheWindow(@TempDir Path dir) throws Exception {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        Files.write(dir.resolve("app.log"), List.of(
                f.format(now.minusHours(3)) + " GET /users/3f2b8c1e-1a2b-4c3d-8e9f-0123456789ab 9999ms",
                f.format(now.minusSeconds(50)) + " GET /users/3f2b8c1e-1a2b-4c3d-8e9f-0123456789ab 120ms",
                f.format(now.minusSeconds(40)) + " GET /orders 40ms",
                f.format(now.minusSeconds(30)) + " GET /users/aaaaaaaa-1a2b-4c3d-8e9f-0123456789ab 80ms",
                f.format(now.minusSeconds(20)) + " GET /orders 60ms",
                "not a request line"));
        List<String> out = SourceDumpRun.dump(dir, "logfile(name:\"web\", paths:[\"" + dir + "/app.*\"],"
                + " patterns:[\"^(?<t>\\\\S+ \\\\S+) GET (?<url>\\\\S+) (?<ms>\\\\d+)ms\"],"
                + " groupVarNames:[\"url\"], valueVarNames:[\"ms\"], timeVarName:\"t\","
                + " timeVarNameFormats:[\"yyyy-MM-dd HH:mm:ss\"], periodWindow:\"10mn\","
                + " transforms:[zipUuid(as:\"{id}\", \"url\")])");
        String users = "net.obnevex.jvmon.extensions.logfile.web(url:\"/users/{id}\").ms.";
        String orders = "net.obnevex.jvmon.extensions.logfile.web(url:\"/orders\").ms.";
        // the 3 hours old line is out of the window
        assertEquals("80", SourceDumpRun.value(out, users + "min"), out::toString);
        assertEquals("120", SourceDumpRun.value(out, users + "max"));
        assertEquals("2", SourceDumpRun.value(out, users + "count"));
        assertEquals("100.0", SourceDumpRun.value(out, users + "avg"));
        assertEquals("2", SourceDumpRun.value(out, orders + "count"));
        assertEquals("50.0", SourceDumpRun.value(out, orders + "avg"));
        assertTrue(SourceDumpRun.value(out, orders + "max.line").endsWith("GET /orders 60ms\""));
    }
}
