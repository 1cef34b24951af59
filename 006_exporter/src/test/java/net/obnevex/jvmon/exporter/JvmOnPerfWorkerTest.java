package net.obnevex.jvmon.exporter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JvmOnPerfWorkerTest {

    private final List<String> lines = new ArrayList<>();
    private final JvmOnPerfCounterMem counter = new JvmOnPerfCounterMem();

    private JvmOnPerfWorker configuredWorker() {
        JvmOnLogger list = new ListJvmOnLogger(new JvmOnLogger[]{lines::add});
        JvmOnPerfWorker w = new JvmOnPerfWorker();
        w.configure(new JvmOnPerfWorkerConfigurator() {
            public String getEnv(String name) {
                return "jvmOn.counters".equals(name) ? "counter" : "jvmOn.logs".equals(name) ? "list" : null;
            }

            public Object getBean(String name) {
                switch (name) {
                    case "counter": return counter;
                    case "list": return list;
                    default: throw new IllegalArgumentException(name);
                }
            }
        });
        return w;
    }

    private static ThrowableCallable named(String name, ThrowableCallable c) {
        return new ThrowableCallable() {
            public Object call() throws Throwable {
                return c.call();
            }

            public String toString() {
                return name;
            }
        };
    }

    @Test
    void timesLogsAndCountsACall() throws Throwable {
        JvmOnPerfWorker w = configuredWorker();
        assertSame(counter, w.getCounter());
        assertEquals(42, w.call(named("svc:find", () -> 42)));
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).matches("\\[JvmOnPerfAspect\\] TIME=\\d+ METHOD=svc:find "), lines.get(0));
        Map<String, Object> hits = counter.getHits().get("svc:find");
        assertEquals(1L, hits.get("count"));
        assertEquals(0L, hits.get("errors"));
    }

    @Test
    void everyLoggerNamedGetsEachLine() throws Throwable {
        List<String> second = new ArrayList<>();
        JvmOnPerfWorker w = new JvmOnPerfWorker();
        w.configure(new JvmOnPerfWorkerConfigurator() {
            public String getEnv(String name) {
                return "first, second";
            }

            public Object getBean(String name) {
                return (JvmOnLogger) ("first".equals(name) ? lines : second)::add;
            }
        });
        w.call(named("svc:find", () -> 42));
        assertEquals(1, lines.size());
        assertEquals(lines, second);
    }

    @Test
    void failingCallIsLoggedCountedAndRethrown() {
        JvmOnPerfWorker w = configuredWorker();
        IOException ex = new IOException("disk gone");
        assertSame(ex, assertThrows(IOException.class, () -> w.call(named("svc:save", () -> {
            throw ex;
        }))));
        assertTrue(lines.get(0).endsWith("METHOD=svc:save ; ERROR : java.io.IOException: disk gone"), lines.get(0));
        assertEquals(1L, counter.getHits().get("svc:save").get("errors"));
    }

    @Test
    void diskInfoReportsTheRootStore() {
        Map<String, Object> root = new JvmOnPerfCounterMem().getDiskInfo().values().stream()
                .filter(m -> "/".equals(m.get("path"))).findFirst().orElseThrow();
        assertTrue((Long) root.get("totalSpace") > 0);
        double pct = (Double) root.get("usableSpacePercent");
        assertTrue(pct >= 0 && pct <= 100);
    }
}
