package net.obnevex.jvmon.extension.source.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.jvmon.JvmOnApp;
import net.obnevex.jvmon.api.config.JvmOnConfig;
import net.obnevex.jvmon.config.marshaller.ConfigMarshaller;
import net.obnevex.jvmon.extension.SourceDumpRun;

class JvmOnSourceFileTest {

    @Test
    void replaysRecordedRecordsAndReportsAMissingFile(@TempDir Path dir) throws Exception {
        // no writer of the program produces this format, so the record is written here
        Path rec = dir.resolve("rec.txt");
        Files.writeString(rec, "recorded\n"
                + "#### [2026-01-02-10:00:00.000];appId=a;pid=42\n"
                + "java.lang(type:Memory).HeapMemoryUsage.used=1000\n"
                + "app.name=\"demo\"\n"
                + "#### [2026-01-02-10:01:00.000];appId=a;pid=42\n"
                + "java.lang(type:Memory).HeapMemoryUsage.used=5000000000\n");
        Path missing = dir.resolve("missing.txt");
        List<String> out = SourceDumpRun.dump(dir, "file(paths:[\"" + rec + "\", \"" + missing + "\"])");
        assertEquals(List.of("java.lang(type:\"Memory\").HeapMemoryUsage.used:1000", "app.name:\"demo\"",
                "java.lang(type:\"Memory\").HeapMemoryUsage.used:5000000000"), out.subList(0, 3));
        assertTrue(out.get(3).endsWith(missing + " : file not found"), out::toString);
        assertEquals(4, out.size());
    }

    @Test
    void severalDumpsReadTheirFilesAtOnce(@TempDir Path dir) throws Exception {
        StringBuilder records = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            records.append("#### [2026-01-02-10:00:00.000];appId=a\nn=").append(i).append('\n');
        }
        StringBuilder cfg = new StringBuilder("jvmon{ appId:\"t\" ");
        for (int d = 0; d < 3; d++) {
            Path rec = Files.writeString(dir.resolve("rec" + d + ".txt"), records);
            cfg.append("dump{ format:\"plain\" output:\"").append(dir.resolve("out" + d + "-{{TIMESTAMP_SAFE}}"))
                    .append("\" sources:[file(paths:[\"").append(rec).append("\"])] } ");
        }
        Path cfgFile = Files.writeString(dir.resolve("t.jvmonconf.tson"), cfg.append("}"));
        JvmOnApp app = new JvmOnApp();
        app.add(ConfigMarshaller.loadConfigFromFile(cfgFile.toFile(), JvmOnConfig.class));
        app.run();
        for (int d = 0; d < 3; d++) {
            String prefix = "out" + d + "-";
            try (Stream<Path> s = Files.list(dir)) {
                Path out = s.filter(p -> p.getFileName().toString().startsWith(prefix)).findFirst().orElseThrow();
                assertEquals(2000, Files.readAllLines(out).stream().filter(x -> x.startsWith("n:")).count(), prefix);
            }
        }
    }
}
