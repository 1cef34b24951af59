/*
 * Supplies the core JVM curves from the java.lang MBeans and derives per-group thread counts from
 * a thread dump. createStaticKpis registers fixed heap, memory-pool, threading, OS, file and
 * class-loading attributes. updateData scans dumpAllThreads entries and writes synthetic
 * groupedName and groupedNameState counts back into the same data map. The per-parameter
 * createKpisFor then turns those synthetic keys into curves under /Threading/Grouped/, so these
 * keys exist only after updateData has run on the map. CPU load curves are added by the map-wide
 * createKpisFor only when their attributes are present.
 */
package net.obnevex.jvmon.kpi.factories;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.common.util.OpMap;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.kpi.KpiConfigManager;
import net.obnevex.jvmon.kpi.KpiDesc;
import net.obnevex.jvmon.kpi.KpiFactory;
import net.obnevex.jvmon.kpi.util.Str2Utils;
import net.obnevex.jvmon.util.ThreadNameGroupResolver;

public class SdkKpiFactory implements KpiFactory {

    /**
     * These are parsed once so that createKpisFor(Map) can test presence with containsKey. That
     * test depends on JvmOnParam equality between this parsed form and the collected keys.
     */
    private static final JvmOnParam JVM_ON_PARAM___SYSTEM_CPU_LOAD = JvmOnParam.parse("\"java.lang:type=OperatingSystem\".SystemCpuLoad");
    private static final JvmOnParam JVM_ON_PARAM___PROCESS_CPU_LOAD = JvmOnParam.parse("\"java.lang:type=OperatingSystem\".ProcessCpuLoad");
    /**
     * INDEX takes the dump position and NAME the rest. With matches() the whole key must fit, so
     * "java.lang:type=Threading".operations.dumpAllThreads[3].threadId gives INDEX=3 and
     * NAME=threadId.
     */
    private static Pattern DUMP_ALL_THREADS = Str2Utils.compileSubPatterns("\"java.lang:type=Threading\".operations.dumpAllThreads[£INDEX].£NAME", "[0-9]+", ".+");

    @Override
    public void createStaticKpis(KpiConfigManager curves) {
        curves.add(new KpiDesc("\"java.lang:type=Memory\".HeapMemoryUsage.committed", "/Memory"
                , "Heap Memory", "HeapMemoryUsage committed", "memory"));
        curves.add(new KpiDesc("\"java.lang:type=Memory\".HeapMemoryUsage.used", "/Memory"
                , "Heap Memory", "HeapMemoryUsage used", "memory"));
        curves.add(new KpiDesc("\"java.lang:type=Memory\".HeapMemoryUsage.max", "/Memory"
                , "Heap Memory", "HeapMemoryUsage max", "memory"));

        // Pool names such as PS Eden Space and PS Scavenge are the ones the JVM uses under the
        // Parallel collector.
        curves.add(new KpiDesc("\"java.lang:type=MemoryPool,name=PS Eden Space\".Usage.committed", "/Memory"
                , "PS Eden Space", "Committed", "memory"));
        curves.add(new KpiDesc("\"java.lang:type=MemoryPool,name=PS Eden Space\".Usage.used", "/Memory"
                , "PS Eden Space", "Used", "memory"));
        curves.add(new KpiDesc("\"java.lang:type=MemoryPool,name=PS Eden Space\".PeakUsage.used", "/Memory"
                , "PS Eden Space", "Peak Used", "memory"));

        curves.add(new KpiDesc("\"java.lang:type=Memory\".NonHeapMemoryUsage.committed", "/Memory"
                , "Non Heap Memory", "NonHeapMemoryUsage committed", "memory"));
        curves.add(new KpiDesc("\"java.lang:type=Memory\".NonHeapMemoryUsage.used", "/Memory"
                , "Non Heap Memory", "NonHeapMemoryUsage used", "memory"));
        curves.add(new KpiDesc("\"java.lang:type=Memory\".NonHeapMemoryUsage.max", "/Memory"
                , "Non Heap Memory", "NonHeapMemoryUsage max", "memory"));
        // The same attribute is registered twice: once as the raw running total, and once with
        // setDelta(true) under a separate Delta name and label.
        curves.add(new KpiDesc("\"java.lang:type=Threading\".TotalStartedThreadCount", "/Threading/Cumulative"
                , "CumulativeThreading(*)", "Cumulative TotalStartedThreadCount"));
        curves.add(new KpiDesc("\"java.lang:type=Threading\".TotalStartedThreadCount", "/Threading"
                , "Threading Delta", "TotalStartedThreadCount Delta")
                .setDelta(true)
        );
        curves.add(new KpiDesc("\"java.lang:type=Threading\".DaemonThreadCount", "/Threading"
                , "Threading", "DaemonThreadCount"));
        curves.add(new KpiDesc("\"java.lang:type=Threading\".PeakThreadCount", "/Threading"
                , "Threading", "PeakThreadCount"));
        curves.add(new KpiDesc("\"java.lang:type=Threading\".ThreadCount", "/Threading"
                , "Threading", "ThreadCount"));
        curves.add(new KpiDesc("\"java.lang:type=GarbageCollector,name=PS Scavenge\".LastGcInfo.GcThreadCount", "/Memory"
                , "GarbageCollector", "GcThreadCount"));
        curves.add(new KpiDesc("\"java.lang:type=OperatingSystem\".FreePhysicalMemorySize", "/Memory"
                , "OperatingSystem Memory", "FreePhysicalMemorySize", "memory"));
        curves.add(new KpiDesc("\"java.lang:type=OperatingSystem\".CommittedVirtualMemorySize", "/Memory"
                , "OperatingSystem Memory", "CommittedVirtualMemorySize", "memory"));
        curves.add(new KpiDesc("\"java.lang:type=OperatingSystem\".OpenFileDescriptorCount", "/Files"
                , "FileDescriptors", "OpenFileDescriptorCount"));
        curves.add(new KpiDesc("\"java.lang:type=OperatingSystem\".MaxFileDescriptorCount", "/Files"
                , "FileDescriptors", "MaxFileDescriptorCount"));
        curves.add(new KpiDesc("\"java.lang:type=ClassLoading\".TotalLoadedClassCount", "/Classes"
                , "Classes", "TotalLoadedClassCount"));
        curves.add(new KpiDesc("\"java.lang:type=ClassLoading\".LoadedClassCount", "/Classes"
                , "Classes", "LoadedClassCount","count"));
        curves.add(new KpiDesc("\"java.lang:type=ClassLoading\".UnloadedClassCount", "/Classes"
                , "Classes", "UnloadedClassCount"));

    }

    @Override
    public boolean updateData(Map<JvmOnParam, Object> data) {
        // count holds the number of threads per group name, and states the number per
        // group-and-state key. Both are filled through plus(key, 1).
        OpMap<String, Integer> count=new OpMap<>(Integer.class);
        OpMap<String, Integer> states=new OpMap<>(Integer.class);
        for (Map.Entry<JvmOnParam, Object> namePathObjectEntry : data.entrySet()) {
            String k = KpiFactory.keyOf(namePathObjectEntry.getKey());
            Matcher m = DUMP_ALL_THREADS.matcher(k);
            if(m.matches()){
                String name = m.group("NAME");
                // Only the threadId attribute triggers counting, so each dumped thread entry is
                // counted once rather than once per attribute.
                switch(name){
                    case "threadId":{
                        // threadName and threadState are read as siblings of threadId under the
                        // same dump element. A missing value becomes "<UNKNOWN>" before the
                        // resolver maps the name to a group and the result is trimmed.
                        JvmOnParam thread = namePathObjectEntry.getKey().getParent();
                        Object nn = data.get(thread.resolve("threadName"));
                        String groupName = ThreadNameGroupResolver.INSTANCE.resolveName(String.valueOf(nn == null ? "<UNKNOWN>" : nn)).trim();

                        count.plus(groupName,1);
                        nn = data.get(thread.resolve("threadState"));
                        // The state key joins group and state with "::". For example, two threads
                        // both resolved to group "pool" and both RUNNABLE give count pool=2 and
                        // states pool::RUNNABLE=2.
                        states.plus(groupName+"::"+String.valueOf(nn == null ? "<UNKNOWN>" : nn),1);
                        break;
                    }
                }
            }

        }
        // The synthetic entries are put only after the scan loop ends, because adding keys to a
        // standard map while iterating its entrySet throws ConcurrentModificationException. Each
        // group name is wrapped as a single Item and resolved under ...dumpAllThreads.groupedName.
        for (Map.Entry<String, Integer> sv : count.entrySet()) {
            data.put(JvmOnParam.of("java.lang:type=Threading", "operations", "dumpAllThreads", "groupedName").resolve(new JvmOnParam(new JvmOnParam.Item(sv.getKey(), null, null))), sv.getValue());
        }
        for (Map.Entry<String, Integer> sv : states.entrySet()) {
            data.put(JvmOnParam.of("java.lang:type=Threading", "operations", "dumpAllThreads", "groupedNameState").resolve(new JvmOnParam(new JvmOnParam.Item(sv.getKey(), null, null))), sv.getValue());
        }
        // Returns false whether or not grouped entries were added.
        return false;
    }

    @Override
    public void createKpisFor(Map<JvmOnParam, Object> data, KpiConfigManager curves) {
        // A CPU load curve is registered only when the collected data actually carries that
        // attribute.
        if(data.containsKey(JVM_ON_PARAM___SYSTEM_CPU_LOAD)){
            curves.add(new KpiDesc("\"java.lang:type=OperatingSystem\".SystemCpuLoad", "/OS"
                    , "Cpu", "SystemCpuLoad","count"));
        }
        if(data.containsKey(JVM_ON_PARAM___PROCESS_CPU_LOAD)){
            curves.add(new KpiDesc("\"java.lang:type=OperatingSystem\".ProcessCpuLoad", "/OS"
                    , "Cpu", "ProcessCpuLoad","count"));
        }
    }

    @Override
    public void createKpisFor(JvmOnParam param, Object value, KpiConfigManager curves) {
        String key = KpiFactory.keyOf(param);
        // The text after the groupedName prefix is the group name, used as both the curve name and
        // the label under /Threading/Grouped/.
        if(key.startsWith("\"java.lang:type=Threading\".operations.dumpAllThreads.groupedName.")){
            String substring = key.substring("\"java.lang:type=Threading\".operations.dumpAllThreads.groupedName.".length());
            curves.add(new KpiDesc(param.toString(), "/Threading/Grouped/" , substring,substring));
        }else if(key.startsWith("\"java.lang:type=Threading\".operations.dumpAllThreads.groupedNameState.")){
            String substring = key.substring("\"java.lang:type=Threading\".operations.dumpAllThreads.groupedNameState.".length());
            // Keys written by updateData always contain "::". t is the group part before it, so
            // all states of one group share a curve name while the label keeps the full
            // group::state text.
            int ii = substring.indexOf("::");
            String t = substring.substring(0,ii);
            String s = substring.substring(ii + 1);
            curves.add(new KpiDesc(param.toString(), "/Threading/Grouped/" , t,substring));
        }
    }
}
