package net.obnevex.jvmon.extension.source.disk;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
    void dumpsSizesAndPercentsPerFileStore(@TempDir Path dir) throws Exception {
        List<String> out = SourceDumpRun.dump(dir, "disk(paths:[\"/\"])");
        FileStore root = Files.getFileStore(Path.of("/"));
        String p = "net.obnevex.jvmon.extensions.DiskMonitor(name:\"" + root.name() + "\").";
        assertEquals(String.valueOf(root.getTotalSpace()), SourceDumpRun.value(out, p + "totalSpace"));
        assertTrue(Long.parseLong(SourceDumpRun.value(out, p + "usableSpace")) > 0);
        assertTrue(Long.parseLong(SourceDumpRun.value(out, p + "unallocatedSpace")) > 0);
        double percents = Double.parseDouble(SourceDumpRun.value(out, p + "usableSpacePercent"))
                + Double.parseDouble(SourceDumpRun.value(out, p + "usedSpacePercent"));
        assertTrue(percents == 99 || percents == 100, out::toString);
        // tmpfs stores are never reported
        assertTrue(out.stream().noneMatch(x -> x.contains("(name:\"tmpfs\")")), out::toString);
    }
}
