package net.obnevex.jvmon.impl.java17.source.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.jvmon.JvmOnApp;
import net.obnevex.jvmon.api.config.JvmOnConfig;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.config.marshaller.ConfigMarshaller;
import net.obnevex.nuts.util.NOptional;

/**
 * Dumps this test's own JVM (attach to self) the way the run action does: a config file loaded by
 * ConfigMarshaller and run by JvmOnApp, written to the file named by the output pattern OUT.
 */
class JvmOnSourceJvm17Test {

    private static List<String> run(Path dir, String dump) throws Exception {
        Path cfg = Files.writeString(dir.resolve("t.jvmonconf.tson"), "jvmon{ appId:\"j5\" "
                + dump.replace("OUT", dir.resolve("out-{{appId}}-{{DATE}}").toString()) + " }");
        JvmOnApp app = new JvmOnApp();
        app.add(ConfigMarshaller.loadConfigFromFile(cfg.toFile(), JvmOnConfig.class));
        app.run();
        String date = DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDate.now());
        return Files.readAllLines(dir.resolve("out-j5-" + date + ".jmx-mon"));
    }

    /**
     * The lines of each pass, between its header and its footer.
     */
    private static List<List<String>> passes(List<String> lines) {
        List<List<String>> all = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("@HEADER")) {
                all.add(new ArrayList<>());
            } else if (!line.startsWith("@FOOTER")) {
                all.get(all.size() - 1).add(line);
            }
        }
        return all;
    }

    @Test
    void treeNamesEachMBeanClosesItAndIncrementalPrintsChangesOnly(@TempDir Path dir) throws Exception {
        List<List<String>> passes = passes(run(dir, "dump(tree){ sources:[jvm(" + ProcessHandle.current().pid()
                + ")] search:[\"type:\\\"Memory\\\"\"] repeatCount:2 repeatPeriod:200 immediate incremental output:\"OUT\" }"));
        assertEquals(2, passes.size());
        List<String> first = passes.get(0);
        assertEquals("\t\"lang(type:\\\"Memory\\\")\"={", first.get(0), first::toString);
        int i = first.indexOf("\t\tHeapMemoryUsage={");
        assertTrue(i > 0 && first.get(i + 4).matches("\t\t\tused=[0-9]+"), first::toString);
        assertTrue(first.contains("\t\tVerbose=false"), first::toString);
        for (List<String> pass : passes) {
            long open = pass.stream().filter(x -> x.endsWith("{")).count();
            long close = pass.stream().filter(x -> x.trim().matches("},?")).count();
            assertEquals(open, close, pass::toString);
        }
        // unchanged values are left out of the second pass, the MBean frame stays
        List<String> second = passes.get(1);
        assertEquals(first.get(0), second.get(0));
        assertFalse(second.contains("\t\tVerbose=false"), second::toString);
    }

    @Test
    void plainPrintsOnePathAndValuePerLine(@TempDir Path dir) throws Exception {
        List<String> lines = run(dir, "dump(plain){ sources:[jvm(" + ProcessHandle.current().pid()
                + ")] search:[\"HeapMemoryUsage\"] output:\"OUT\" }");
        // one bare run (no repeat, no cron): no header or footer; "Non"HeapMemoryUsage matches too
        assertEquals(8, lines.size(), lines::toString);
        assertTrue(lines.stream().anyMatch(x -> x.matches("java\\.lang\\(type:\"Memory\"\\)\\.HeapMemoryUsage\\.used:[0-9]+")), lines::toString);
    }

    /**
     * A JVM to watch, started by the test, that waits until it is killed.
     */
    public static class Target {
        public static void main(String[] args) throws Exception {
            System.out.println("up");
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    private static Process startTarget(String role) throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                Path.of(Target.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                Target.class.getName(), "role=" + role).start();
        p.inputReader().readLine();
        return p;
    }

    @Test
    void fourDumpsOfTwoNewJvmsPickedByExpressionRunSideBySide(@TempDir Path dir) throws Exception {
        Process alpha = startTarget("alpha");
        Process beta = startTarget("beta");
        try {
            String[] picks = {"name()=='*Target' && cmdline()=='*role=alpha*'", "id()==" + beta.pid()};
            StringBuilder cfg = new StringBuilder("jvmon{ appId:\"j6\" ");
            for (int i = 0; i < 4; i++) {
                cfg.append("dump(plain){ sources:[jvm(\"").append(picks[i % 2]).append("\")] repeatCount:3 repeatPeriod:")
                        .append(100 + 50 * i).append(" immediate output:\"").append(dir.resolve("o" + i + "-{{DATE}}")).append("\" } ");
            }
            Path cfgFile = Files.writeString(dir.resolve("t.jvmonconf.tson"), cfg.append("}"));
            JvmOnApp app = new JvmOnApp();
            app.add(ConfigMarshaller.loadConfigFromFile(cfgFile.toFile(), JvmOnConfig.class));
            app.run();
            String date = DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDate.now());
            for (int i = 0; i < 4; i++) {
                List<List<String>> passes = passes(Files.readAllLines(dir.resolve("o" + i + "-" + date + ".jmx-mon")));
                assertEquals(3, passes.size());
                for (List<String> pass : passes) {
                    assertTrue(pass.stream().anyMatch(x -> x.startsWith("java.lang(type:\"Memory\").HeapMemoryUsage.used:")), pass::toString);
                    assertTrue(pass.contains("java.lang(type:\"Threading\").operations.dumpAllThreads[\"0\"].threadName:\"main\""));
                    assertTrue(pass.stream().noneMatch(x -> x.contains("IOException")), pass::toString);
                    assertTrue(pass.contains("java.lang(type:\"Runtime\").Pid:" + (i % 2 == 0 ? alpha : beta).pid()));
                }
            }
            NOptional<JvmOnMonitoredVm> both = app.service.findVm("name()=='*Target'");
            assertTrue(both.isError() && both.message().toString().startsWith("Too many JVMs"), String.valueOf(both.message()));
        } finally {
            alpha.destroy();
            beta.destroy();
        }
    }
}
