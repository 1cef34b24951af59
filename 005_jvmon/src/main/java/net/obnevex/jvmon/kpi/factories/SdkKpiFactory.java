/*
 * Registers KPIs for standard JVM MBeans. A fixed set of memory, threading, GC, OS and
 * class-loading readings is added at setup, and CPU-load curves are added only when a batch
 * contains those readings. For thread dumps, updateData first turns the dumpAllThreads entries
 * into counts per resolved thread group and per group and state, and writes those counts back into
 * the batch. The per-key hook then registers a curve for each count key when the loader walks the
 * batch.
 */
package net.obnevex.jvmon.kpi.factories;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.common.util.OpMap;
import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.kpi.KpiConfigManager;
import net.obnevex.jvmon.kpi.KpiDesc;
import net.obnevex.jvmon.kpi.KpiFactory;
import net.obnevex.jvmon.kpi.util.Str2Utils;
import net.obnevex.jvmon.util.ThreadNameGroupResolver;

public class SdkKpiFactory implements KpiFactory {

    private static final NamePath NamePath_SystemCpuLoad = NamePath.parse("\"java.lang:type=OperatingSystem\".SystemCpuLoad");
    private static final NamePath NamePath_ProcessCpuLoad = NamePath.parse("\"java.lang:type=OperatingSystem\".ProcessCpuLoad");
    /**
     * Captures the dump entry's index and attribute name. Because it is used with matches, the
     * whole key must fit the pattern.
     */
    private static Pattern DUMP_ALL_THREADS = Str2Utils.compileSubPatterns("\"java.lang:type=Threading\".operations.dumpAllThreads[£INDEX].£NAME",
            "[0-9]+",".+");

    public SdkKpiFactory() {
    }

    @Override
    public void createStaticKpis(KpiConfigManager curves) {
        // These keys are registered whether or not the monitored JVM ever reports them.
        curves.add(new KpiDesc("\"java.lang:type=Memory\".HeapMemoryUsage.committed", "/Memory", "Heap Memory","HeapMemoryUsage committed", "memory"));
        curves.add(new KpiDesc("\"java.lang:type=Memory\".HeapMemoryUsage.used", "/Memory", "Heap Memory","HeapMemoryUsage used", "memory"));
        curves.add(new KpiDesc("\"java.lang:type=Memory\".HeapMemoryUsage.max", "/Memory", "Heap Memory","HeapMemoryUsage max", "memory"));

        curves.add(new KpiDesc("\"java.lang:type=MemoryPool,name=PS Eden Space\".Usage.committed", "/Memory", "PS Eden Space","Committed", "memory"));
        curves.add(new KpiDesc("\"java.lang:type=MemoryPool,name=PS Eden Space\".Usage.used", "/Memory", "PS Eden Space","Used", "memory"));
        curves.add(new KpiDesc("\"java.lang:type=MemoryPool,name=PS Eden Space\".PeakUsage.used", "/Memory", "PS Eden Space","Peak Used", "memory"));

        curves.add(new KpiDesc("\"java.lang:type=Memory\".NonHeapMemoryUsage.committed", "/Memory", "Non Heap Memory","NonHeapMemoryUsage committed", "memory"));
        curves.add(new KpiDesc("\"java.lang:type=Memory\".NonHeapMemoryUsage.used", "/Memory", "Non Heap Memory","NonHeapMemoryUsage used", "memory"));
        curves.add(new KpiDesc("\"java.lang:type=Memory\".NonHeapMemoryUsage.max", "/Memory", "Non Heap Memory","NonHeapMemoryUsage max", "memory"));

        curves.add(new KpiDesc("\"java.lang:type=Threading\".TotalStartedThreadCount", "/Threading/Cumulative", "CumulativeThreading(*)","Cumulative TotalStartedThreadCount"));
        // The same started-thread reading gets a cumulative curve and a delta curve; the delta
        // shows threads started per record.
        curves.add(new KpiDesc("\"java.lang:type=Threading\".TotalStartedThreadCount", "/Threading", "Threading Delta","TotalStartedThreadCount Delta").setDelta(true));
        curves.add(new KpiDesc("\"java.lang:type=Threading\".DaemonThreadCount", "/Threading", "Threading","DaemonThreadCount"));
        curves.add(new KpiDesc("\"java.lang:type=Threading\".PeakThreadCount", "/Threading", "Threading","PeakThreadCount"));
        curves.add(new KpiDesc("\"java.lang:type=Threading\".ThreadCount", "/Threading", "Threading","ThreadCount"));

        curves.add(new KpiDesc("\"java.lang:type=GarbageCollector,name=PS Scavenge\".LastGcInfo.GcThreadCount", "/Memory", "GarbageCollector","GcThreadCount"));

        curves.add(new KpiDesc("\"java.lang:type=OperatingSystem\".FreePhysicalMemorySize", "/Memory", "OperatingSystem Memory","FreePhysicalMemorySize", "memory"));
        curves.add(new KpiDesc("\"java.lang:type=OperatingSystem\".CommittedVirtualMemorySize", "/Memory", "OperatingSystem Memory","CommittedVirtualMemorySize", "memory"));

        curves.add(new KpiDesc("\"java.lang:type=OperatingSystem\".OpenFileDescriptorCount", "/Files", "FileDescriptors","OpenFileDescriptorCount"));
        curves.add(new KpiDesc("\"java.lang:type=OperatingSystem\".MaxFileDescriptorCount", "/Files", "FileDescriptors","MaxFileDescriptorCount"));

        curves.add(new KpiDesc("\"java.lang:type=ClassLoading\".TotalLoadedClassCount", "/Classes", "Classes","TotalLoadedClassCount"));
        curves.add(new KpiDesc("\"java.lang:type=ClassLoading\".LoadedClassCount", "/Classes", "Classes","LoadedClassCount", "count"));
        curves.add(new KpiDesc("\"java.lang:type=ClassLoading\".UnloadedClassCount", "/Classes", "Classes","UnloadedClassCount"));
    }

    @Override
    public boolean updateData(Map<NamePath, Object> data) {
        // Counters keyed by group name, and by group name plus state.
        OpMap<String, Integer> count = new OpMap<String, Integer>(Integer.class);
        OpMap<String, Integer> states = new OpMap<String, Integer>(Integer.class);
        for (Map.Entry<NamePath, Object> namePathObjectEntry : data.entrySet()) {
            String k=namePathObjectEntry.getKey().toString();
            Matcher m = DUMP_ALL_THREADS.matcher(k);
            if(m.matches()) {
                String name = m.group("NAME");
                String index = m.group("INDEX");
                switch (name){
                    // Each dumped thread is counted once, through its threadId entry; its name and
                    // state are looked up at the same index. Missing values count as <UNKNOWN>.
                    // For example, threads 0 and 1 in the same group, RUNNABLE and WAITING, give
                    // group=2, group::RUNNABLE=1 and group::WAITING=1.
                    case "threadId":{
                        String n="\"java.lang:type=Threading\".operations.dumpAllThreads["+index+"].threadName";
                        String s="\"java.lang:type=Threading\".operations.dumpAllThreads["+index+"].threadState";
                        Object nn=data.get(NamePath.parse(n));
                        String groupName= ThreadNameGroupResolver.INSTANCE.resolveName(String.valueOf(nn==null? "<UNKNOWN>" :nn)).trim();
                        count.plus(groupName,1);
                        nn=data.get(NamePath.parse(s));
                        states.plus(groupName+"::"+ String.valueOf(nn==null?"<UNKNOWN>":nn),1);
                        break;
                    }
                }
            }
        }
        // The counts are written only after the scan, so the entry loop never sees its map change.
        for (Map.Entry<String, Integer> sv : count.entrySet()) {
            data.put(NamePath.of(
                    "java.lang:type=Threading","operations","dumpAllThreads","groupedName",sv.getKey()
            ),sv.getValue());
        }
        for (Map.Entry<String, Integer> sv : states.entrySet()) {
            data.put(NamePath.of(
                    "java.lang:type=Threading","operations","dumpAllThreads","groupedNameState",sv.getKey()
            ),sv.getValue());
        }
        // Always returns false; the loader does not read the result.
        return false;
    }

    @Override
    public void createKpisFor(Map<NamePath, Object> data, KpiConfigManager curves) {
        // CPU curves are registered only once a batch actually holds the reading.
        if (data.containsKey(NamePath_SystemCpuLoad)) {
            curves.add(new KpiDesc("\"java.lang:type=OperatingSystem\".SystemCpuLoad", "/OS", "Cpu","SystemCpuLoad","count"));
        }
        if (data.containsKey(NamePath_ProcessCpuLoad)) {
            curves.add(new KpiDesc("\"java.lang:type=OperatingSystem\".ProcessCpuLoad", "/OS", "Cpu","ProcessCpuLoad","count"));
        }
    }
    @Override
    public void createKpisFor(NamePath o, Object value, KpiConfigManager curves) {
        String k = o.toString();
        // Matches the string form of the groupedName keys written by updateData. The group name
        // after the prefix is both the curve's label and its name.
        if(k.startsWith("\"java.lang:type=Threading\".operations.dumpAllThreads.groupedName.")){
            String substring = k.substring("\"java.lang:type=Threading\".operations.dumpAllThreads.groupedName.".length());

            curves.add(new KpiDesc(k,"/Threading/Grouped/",substring,substring));
        } else if(k.startsWith("\"java.lang:type=Threading\".operations.dumpAllThreads.groupedNameState.")){
            String substring = k.substring("\"java.lang:type=Threading\".operations.dumpAllThreads.groupedNameState.".length());
            int ii=substring.indexOf("::");
            String t=substring.substring(0,ii);
            String s=substring.substring(ii+1);
            curves.add(new KpiDesc(k,"/Threading/Grouped/",t,substring));
        }
    }

}
