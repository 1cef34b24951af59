package net.obnevex.jvmon.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NPathPatternRollHelperTest {

    private static List<String> names(Path dir) throws Exception {
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void prunesDateNamedFilesAndReadsVariablesSetLate(@TempDir Path dir) throws Exception {
        for (int i = 1; i <= 3; i++) {
            FileTime t = FileTime.fromMillis(i * 86_400_000L);
            Files.setLastModifiedTime(Files.createFile(dir.resolve("out-2020010" + i)), t);
            Files.setLastModifiedTime(Files.createFile(dir.resolve("two-2020010" + i + "-2020010" + i + "-120000")), t);
        }
        new NPathPatternRollHelper(dir + "/out-{{DATE}}").setMaxFiles(2).prune();
        assertEquals(List.of("out-20200102", "out-20200103"), names(dir).stream().filter(x -> x.startsWith("out-")).toList());
        // two time tokens in one name
        new NPathPatternRollHelper(dir + "/two-{{DATE}}-{{TIMESTAMP}}").setMaxFiles(1).prune();
        assertEquals(List.of("two-20200103-20200103-120000"), names(dir).stream().filter(x -> x.startsWith("two-")).toList());
        // variables given after a first use are the ones the next name takes
        NPathPatternRollHelper h = new NPathPatternRollHelper(dir + "/{{app}}-{{DATE}}").setVariables(Map.of("app", "a"));
        h.prepareNewFile();
        assertEquals(dir.resolve("b-"), Path.of(h.setVariables(Map.of("app", "b")).prepareNewFile().toString().replaceAll("\\d{8}$", "")));
    }
}
