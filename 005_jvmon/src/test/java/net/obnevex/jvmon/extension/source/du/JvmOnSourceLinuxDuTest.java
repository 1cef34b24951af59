package net.obnevex.jvmon.extension.source.du;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.jvmon.extension.SourceDumpRun;

class JvmOnSourceLinuxDuTest {

    @Test
    void dumpsFolderSizesAlsoWhenAnotherFolderIsMissing(@TempDir Path dir) throws Exception {
        Path data = Files.createDirectory(dir.resolve("data"));
        Files.write(data.resolve("f.bin"), new byte[200 * 1024]);
        List<String> out = SourceDumpRun.dump(Files.createDirectory(dir.resolve("run1")),
                "du(paths:[\"" + data + "\"])");
        String size = SourceDumpRun.value(out, "net.obnevex.jvmon.extensions.os.du(name:\"" + data + "\").size");
        assertTrue(size != null && Long.parseLong(size) >= 200, out::toString);

        // du exits non-zero on a missing folder: the folders that exist still get their size
        out = SourceDumpRun.dump(Files.createDirectory(dir.resolve("run2")),
                "du(paths:[\"" + data + "\", \"" + dir.resolve("missing") + "\"])");
        assertEquals(size, SourceDumpRun.value(out, "net.obnevex.jvmon.extensions.os.du(name:\"" + data + "\").size"), out::toString);
    }
}
