package net.obnevex.jvmon.kpi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.jvmon.api.commands.GlobalConfig;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.io.JmxMonitoredDataReaderImpl;
import net.obnevex.jvmon.service.JvmOnServiceImpl;

class KpiGroupDataLoaderTest {

    /**
     * Collects, per "group/title", the values the loader hands over line after line.
     */
    private static KpiGroupDataVisitor collect(Map<String, List<Object>> seen) {
        return (group, date, all) -> {
            for (KpiData d : group.values()) {
                Object v = all.get(JvmOnParam.parse(d.getKey()));
                if (v != null) {
                    seen.computeIfAbsent(d.getPlotKey() + "/" + d.getTitle(), k -> new ArrayList<>()).add(v);
                }
            }
        };
    }

    @Test
    void turnsRecordedRecordsIntoGroupsWithDeltas(@TempDir Path dir) throws Exception {
        // no writer of the program produces this format, so the records are written here
        Path rec = dir.resolve("rec.txt");
        Files.writeString(rec, "recorded\n"
                + "#### [2026-01-02-10:00:00.000];appId=shop\n"
                + "\"java.lang:type=Memory\".HeapMemoryUsage.used=1000\n"
                + "java.lang(type:\"Threading\").TotalStartedThreadCount=10\n"
                + "#### [2026-01-02-10:01:00.000];appId=shop\n"
                + "java.lang(type:\"Memory\").HeapMemoryUsage.used=3000\n"
                + "#### [2026-01-02-10:02:00.000];appId=shop\n"
                + "java.lang(type:\"Threading\").TotalStartedThreadCount=20\n"
                + "#### [2026-01-02-10:03:00.000];appId=shop\n"
                + "java.lang(type:\"Threading\").TotalStartedThreadCount=2147483667\n");
        Map<String, List<Object>> seen = new HashMap<>();
        new KpiGroupDataLoader().load(new JmxMonitoredDataReaderImpl(rec.toFile(), null), collect(seen));
        assertEquals(List.of(1000, 3000, 3000, 3000), seen.get("Heap Memory/HeapMemoryUsage used"));
        assertEquals(List.of(10, 10, 20, 2147483667L), seen.get("CumulativeThreading(*)/Cumulative TotalStartedThreadCount"));
        // the rise of 10 is spread over the 2 lines since the last value; a count past the int
        // range still gives its real rise
        assertEquals(List.of(0, 0, 5L, 2147483647L), seen.get("Threading Delta/TotalStartedThreadCount Delta"));
    }

    @Test
    void turnsLiveValuesIntoGroups() {
        Map<JvmOnParam, Object> live = new JvmOnServiceImpl().findMap(null, (int) ProcessHandle.current().pid(), null, new GlobalConfig());
        Map<String, List<Object>> seen = new HashMap<>();
        new KpiGroupDataLoader().load(live, new Date(), 100, collect(seen));
        assertTrue(((Number) seen.get("Heap Memory/HeapMemoryUsage used").get(0)).longValue() > 0, seen::toString);
        assertTrue(seen.containsKey("Cpu/ProcessCpuLoad"), seen::toString);
    }

    @Test
    void countsLiveThreadsByNameGroupAndState() throws Exception {
        CountDownLatch stop = new CountDownLatch(1);
        for (int i = 1; i <= 3; i++) {
            Thread t = new Thread(() -> {
                try {
                    stop.await();
                } catch (InterruptedException e) {
                    // ends the thread
                }
            }, "kpi worker-" + i);
            t.setDaemon(true);
            t.start();
        }
        try {
            Map<JvmOnParam, Object> live = new JvmOnServiceImpl().findMap(null, (int) ProcessHandle.current().pid(), null, new GlobalConfig());
            Map<String, List<Object>> seen = new HashMap<>();
            new KpiGroupDataLoader().load(live, new Date(), 100, collect(seen));
            assertEquals(List.of(3), seen.get("kpi worker-*/kpi worker-*"), seen::toString);
            assertEquals(List.of(3), seen.get("kpi worker-*/kpi worker-*::WAITING"), seen::toString);
        } finally {
            stop.countDown();
        }
    }

    @Test
    void turnsRecordedServerAndPoolKeysIntoTheirFactoriesCurves(@TempDir Path dir) throws Exception {
        Path rec = dir.resolve("rec.txt");
        Files.writeString(rec, "recorded\n"
                + "#### [2026-01-02-10:00:00.000];appId=shop\n"
                + "\"Catalina:J2EEApplication=none,J2EEServer=none,WebModule=//localhost/shop,j2eeType=Servlet,name=default\".requestCount=7\n"
                + "\"Catalina:context=/shop,host=localhost,type=Manager\".activeSessions=4\n"
                + "\"Catalina:port=8080,type=ProtocolHandler\".connectionCount=9\n"
                + "\"Catalina:name=http-nio-8080,type=ThreadPool\".currentThreadsBusy=3\n"
                + "\"jboss.jca:name=DefaultDS,service=ManagedConnectionPool\".ConnectionCount=5\n"
                + "\"org.apache.commons.pool2:name=pool,type=GenericObjectPool\".NumActive=2\n");
        Map<String, Object> seen = new HashMap<>();
        new KpiGroupDataLoader().load(new JmxMonitoredDataReaderImpl(rec.toFile(), null), (group, date, all) -> {
            for (KpiData d : group.values()) {
                seen.put(d.getPath() + ":" + d.getPlotKey() + "/" + d.getTitle(), all.get(JvmOnParam.parse(d.getKey())));
            }
        });
        assertEquals(7, seen.get("/Requests/none/Servlet/Counters:requestCount/default"), seen::toString);
        assertEquals(4, seen.get("/Sessions/localhost/shop/Counters:localhost/shop/activeSessions"), seen::toString);
        assertEquals(9, seen.get("/Http/8080:8080/connectionCount"), seen::toString);
        assertEquals(3, seen.get("/Threading:http-nio-8080/http-nio-8080.currentThreadsBusy"), seen::toString);
        assertEquals(5, seen.get("/Database/DefaultDS/Count:DefaultDS/ConnectionCount"), seen::toString);
        assertEquals(2, seen.get("/Connections:pool2 pool/NumActive"), seen::toString);
    }
}
