package net.obnevex.jvmon.extension.source.disk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.jvmon.extension.SourceDumpRun;

class JvmOnSourceDiskTest {

    @Test
    void dumpsSizesAndPercentsPerPathOrFileStore(@TempDir Path dir) throws Exception {
        List<String> out = SourceDumpRun.dump(dir, "disk(paths:[\"/\", \"/no-such-dir\"]), disk()");
        FileStore root = Files.getFileStore(Path.of("/"));
        String p = "net.obnevex.jvmon.extensions.DiskMonitor(name:\"/\").";
        assertEquals(String.valueOf(root.getTotalSpace()), SourceDumpRun.value(out, p + "totalSpace"));
        assertTrue(Long.parseLong(SourceDumpRun.value(out, p + "usableSpace")) > 0);
        assertTrue(Long.parseLong(SourceDumpRun.value(out, p + "unallocatedSpace")) > 0);
        double percents = Double.parseDouble(SourceDumpRun.value(out, p + "usableSpacePercent"))
                + Double.parseDouble(SourceDumpRun.value(out, p + "usedSpacePercent"));
        assertTrue(percents == 99 || percents == 100, out::toString);
        assertTrue(out.stream().anyMatch(x -> x.endsWith("/no-such-dir : path not found")), out::toString);
        // without paths: every store by its name, tmpfs stores never
        String byName = "net.obnevex.jvmon.extensions.DiskMonitor(name:\"" + root.name() + "\").totalSpace";
        assertEquals(String.valueOf(root.getTotalSpace()), SourceDumpRun.value(out, byName), out::toString);
        assertTrue(out.stream().noneMatch(x -> x.contains("(name:\"tmpfs\")")), out::toString);
    }

    @Test
    void partitionConditionReadsTheRealUsablePercent(@TempDir Path dir) throws Exception {
        FileStore root = Files.getFileStore(Path.of("/"));
        long usable = root.getUsableSpace() * 100 / root.getTotalSpace();
        // the triggers go after the sources of the dump that SourceDumpRun writes
        SourceDumpRun.dump(dir, "disk()] triggers:["
                + " if(id:\"above\", lowOsPartitionUsableSpacePercent(\"/\", " + (usable + 2) + ")){ log(output:\"" + dir.resolve("above") + "\") }"
                + " if(id:\"below\", lowOsPartitionUsableSpacePercent(\"/\", " + (usable - 2) + ")){ log(output:\"" + dir.resolve("below") + "\") }");
        try (var fired = Files.list(dir.resolve("above"))) {
            String event = Files.readString(fired.findFirst().orElseThrow());
            assertTrue(event.contains("Usable Disk " + usable + ".0% <= " + (usable + 2) + "%"), event);
        }
        assertFalse(Files.exists(dir.resolve("below")));
    }
}
