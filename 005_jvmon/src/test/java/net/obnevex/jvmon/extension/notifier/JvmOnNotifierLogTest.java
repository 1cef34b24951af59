package net.obnevex.jvmon.extension.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.jvmon.JvmOnApp;
import net.obnevex.jvmon.api.config.JvmOnConfig;
import net.obnevex.jvmon.config.marshaller.ConfigMarshaller;

class JvmOnNotifierLogTest {

    public interface FlipMBean {
        int getCount();
    }

    /**
     * Counts its reads: 1 on the first dump pass, 2 on the second.
     */
    public static class Flip implements FlipMBean {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public int getCount() {
            return count.incrementAndGet();
        }
    }

    @Test
    void triggersWriteTheirEventsAndResolutions(@TempDir Path dir) throws Exception {
        ObjectName flip = new ObjectName("jvmontest:type=Flip");
        ManagementFactory.getPlatformMBeanServer().registerMBean(new Flip(), flip);
        try {
            String heap = "isParamGreaterThan(\"java.lang:type=Memory.HeapMemoryUsage.used\", ";
            Path cfg = dir.resolve("t.jvmonconf.tson");
            Files.writeString(cfg, "jvmon{ appId:\"t\" serverId:\"s\" dump{ relativePath:\"" + dir + "\""
                    + " output:\"out-{{TIMESTAMP_SAFE}}\" repeatCount:2 repeatPeriod:\"1s\""
                    + " sources:[jvm(" + ProcessHandle.current().pid() + ")] triggers:["
                    + " if(id:\"heap\", " + heap + "1)){ log(output:\"heap\") log(output:\"crit\", minSeverity:\"critical\") }"
                    + " if(id:\"never\", " + heap + "1000000000000000)){ log(output:\"never\") }"
                    + " if(id:\"slow\", for:\"1h\", " + heap + "1)){ log(output:\"slow\") }"
                    + " if(id:\"os\", highHeapMemoryUsagePercent(0)){ log(output:\"os\") }"
                    + " if(id:\"flip\", severity:\"critical\", isParamLessThan(\"jvmontest:type=Flip.Count\", 2)){"
                    + " log(output:\"flip\", fileName:\"{{uuid}}\", minSeverity:\"critical\") }"
                    + " ] } }");
            JvmOnApp app = new JvmOnApp();
            app.add(ConfigMarshaller.loadConfigFromFile(cfg.toFile(), JvmOnConfig.class));
            app.run();

            List<String> fired = read(dir.resolve("heap"));
            assertEquals(1, fired.size(), fired.toString());
            assertTrue(fired.get(0).matches("(?s).*\\[Used1] used \\d+ > 1\n.*HeapMemoryUsage\\.used = \\d+.*"), fired.get(0));
            assertEquals(List.of(), read(dir.resolve("crit")));
            assertEquals(List.of(), read(dir.resolve("never")));
            assertEquals(List.of(), read(dir.resolve("slow")));
            List<String> os = read(dir.resolve("os"));
            assertEquals(1, os.size(), os.toString());
            assertTrue(os.get(0).contains("Used App Memory"), os.get(0));
            List<String> flips = read(dir.resolve("flip"));
            assertEquals(2, flips.size(), flips.toString());
            assertEquals(1, flips.stream().filter(x -> x.contains("[Count2] Count 1 < 2")).count(), flips.toString());
            assertEquals(1, flips.stream().filter(x -> x.contains("[Count2] RESOLVED Count 1 < 2")).count(), flips.toString());
        } finally {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(flip);
        }
    }

    private static List<String> read(Path folder) throws IOException {
        List<String> all = new ArrayList<>();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> s = Files.list(folder)) {
                for (Path p : s.toList()) {
                    all.add(Files.readString(p));
                }
            }
        }
        return all;
    }
}
