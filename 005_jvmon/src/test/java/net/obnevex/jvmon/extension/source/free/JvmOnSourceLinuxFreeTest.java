package net.obnevex.jvmon.extension.source.free;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.jvmon.extension.SourceDumpRun;

class JvmOnSourceLinuxFreeTest {

    @Test
    void dumpsMemoryFromFree(@TempDir Path dir) throws Exception {
        List<String> out = SourceDumpRun.dump(dir, "free()");
        String p = "net.obnevex.jvmon.extensions.os.free.memory.";
        // MemTotal of /proc/meminfo is in KiB, the source gives bytes
        long total = Long.parseLong(Files.readAllLines(Path.of("/proc/meminfo")).get(0).replaceAll("\\D", "")) * 1024;
        assertEquals(String.valueOf(total), SourceDumpRun.value(out, p + "total"), out::toString);
        long used = Long.parseLong(SourceDumpRun.value(out, p + "used"));
        long available = Long.parseLong(SourceDumpRun.value(out, p + "available"));
        assertEquals(used * 100 / total, Double.parseDouble(SourceDumpRun.value(out, p + "usedPercent")));
        assertEquals(available * 100 / total, Double.parseDouble(SourceDumpRun.value(out, p + "availablePercent")));
    }
}
