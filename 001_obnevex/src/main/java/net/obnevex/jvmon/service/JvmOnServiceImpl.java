/*
 * Finds monitored JVMs, runs collection passes against them and stores the results in a
 * JvmOnHistoryServiceRepo. Two listeners added in the constructor connect collection to storage.
 * At the start of a visit the values listener clears the live batch; at the end it copies each new
 * value from the ValuesTracker into live values, history (trimmed to one hour and 1000 samples)
 * and all values. The events listener appends each event and caps the list at 100. The find
 * methods read the repo, some through DtoConverter, and createExecutor picks an executor by
 * command type.
 */
package net.obnevex.jvmon.service;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import net.obnevex.jvmon.api.JvmOnConvertManager;
import net.obnevex.jvmon.api.action.JvmOnActionLogger;
import net.obnevex.jvmon.api.commands.GlobalConfig;
import net.obnevex.jvmon.api.commands.JvmOnCommand;
import net.obnevex.jvmon.api.commands.config.JvmOnConfigCommand;
import net.obnevex.jvmon.api.commands.dump.JvmOnDumpCommand;
import net.obnevex.jvmon.api.commands.dump.JvmOnSourceJvmConfig;
import net.obnevex.jvmon.api.commands.dump.run.JvmOnMegaCollectorConfig;
import net.obnevex.jvmon.api.commands.dump.run.JvmOnSearchListNamePathFilter;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.api.util.ExtendedMap;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.JvmEventListener;
import net.obnevex.jvmon.api.visitor.JvmOnMapVisitorListener;
import net.obnevex.jvmon.api.visitor.JvmOnNamePathEvent;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.commands.dump.JvmOnActionDataImpl;
import net.obnevex.jvmon.commands.dump.connectors.MegaCollector;
import net.obnevex.jvmon.commands.dump.connectors.collectors.ListCollectorVisitor;
import net.obnevex.jvmon.commands.dump.connectors.collectors.MapCollectorVisitor;
import net.obnevex.jvmon.commands.dump.connectors.collectors.NodeCollectorVisitor;
import net.obnevex.jvmon.commands.dump.run.JvmOnCommandContextImpl;
import net.obnevex.jvmon.commands.dump.visitor.TrackerNamePathVisitor;
import net.obnevex.jvmon.commands.list.JvmOnListCommand;
import net.obnevex.jvmon.commands.server.DtoConverter;
import net.obnevex.jvmon.commands.server.JvmOnServerCommand;
import net.obnevex.jvmon.commands.server.TimedValue;
import net.obnevex.jvmon.commands.server.dto.JvmOnEventDto;
import net.obnevex.jvmon.commands.server.dto.TimeAndValueDto;
import net.obnevex.jvmon.expr.JvmOnJvmIdParser;
import net.obnevex.jvmon.util.JvmOnNumberUtils;
import net.obnevex.jvmon.util.JvmOnStringUtils;
import net.obnevex.jvmon.util.NamePathAndValue;
import net.obnevex.jvmon.util.Node;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NOptional;

public class JvmOnServiceImpl implements JvmOnService {


    private final JvmOnJvmIdParser jvmOnJvmIdParser = new JvmOnJvmIdParser();

    /**
     * Plain ArrayLists with no locking; the getters hand out copies so callers cannot change them.
     */
    private final List<JvmEventListener> eventsListener = new ArrayList<>();
    private final List<JvmOnMapVisitorListener> valuesListener = new ArrayList<>();
    private final JvmOnHistoryServiceRepo repo = new JvmOnHistoryServiceRepo();

    private Properties globalProperties = new Properties();

    /**
     * Field initializers run before the constructor body, so eventsListener0 and valuesListener0
     * are already set here even though they are declared further down; adding them first places
     * them ahead of any listener registered later.
     */
    public JvmOnServiceImpl() {
        eventsListener.add(eventsListener0);
        valuesListener.add(valuesListener0);
    }

    public Properties getGlobalProperties() {
        return globalProperties;
    }

    /**
     * Properties is a Hashtable, so a null name or value throws NullPointerException.
     */
    public void setVar(String name, String value) {
        globalProperties.put(name, value);
    }

    @Override
    public void addEventsListener(JvmEventListener jvmOnMapVisitorListener) {
        eventsListener.add(jvmOnMapVisitorListener);
    }

    @Override
    public void removeEventsListener(JvmEventListener jvmOnMapVisitorListener) {
        eventsListener.remove(jvmOnMapVisitorListener);
    }

    @Override
    public void addValuesListener(JvmOnMapVisitorListener jvmOnMapVisitorListener) {
        valuesListener.add(jvmOnMapVisitorListener);
    }

    @Override
    public void removeValuesListener(JvmOnMapVisitorListener jvmOnMapVisitorListener) {
        valuesListener.remove(jvmOnMapVisitorListener);
    }

    @Override
    public List<JvmEventListener> getEventsListeners() {
        return new ArrayList<>(eventsListener);
    }

    @Override
    public List<JvmOnMapVisitorListener> getValuesListeners() {
        return new ArrayList<>(valuesListener);
    }

    @Override
    public JvmOnMonitoredVm[] findVms() {
        return findVms(new int[0]);
    }

    @Override
    public JvmOnMonitoredVm[] findVms(int[] ids) {
        return net.obnevex.jvmon.api.extension.source.jvm.MonitoredVmFactories.get().getAllVirtualMachines(ids);
    }

    /**
     * The parser's score for this VM; findVm treats any positive score as a match and a lower
     * positive score as a better match.
     */
    public int vmMatches(JvmOnMonitoredVm virtualMachine, String pattern) {
        return jvmOnJvmIdParser.eval(pattern, virtualMachine);
    }

    /**
     * A positive number selects by exact vm id; otherwise the pattern is scored against every VM
     * and the unique best match is returned, or an error listing ties, or an empty result.
     */
    @Override
    public NOptional<JvmOnMonitoredVm> findVm(String pattern) {
        if (pattern == null) {
            pattern = "";
        }
        // Zero, negative numbers and non-numeric text all give vmId <= 0 and fall through to
        // pattern matching.
        int vmId = JvmOnNumberUtils.convertToInt(pattern, -1);
        JvmOnMonitoredVm[] vms = findVms();
        if (vmId > 0) {
            for (JvmOnMonitoredVm vm : vms) {
                if (vm.getVmid() == vmId) {
                    return NOptional.of(vm);
                }
            }
            return NOptional.ofNamedEmpty("JVM " + vmId);
        }

        // Example: scores 3, 1, 1 give best 1 with two VMs, so an error is returned; scores 2, 0,
        // 5 give best 2 with one VM, which is returned.
        List<JvmOnMonitoredVm> foundBestMatch = new ArrayList<>();
        List<JvmOnMonitoredVm> foundAnyMatch = new ArrayList<>();
        int best = -1;
        for (JvmOnMonitoredVm virtualMachine : vms) {
            int matches = vmMatches(virtualMachine, pattern);
            if (matches > 0) {
                foundAnyMatch.add(virtualMachine);
                // best is -1 until the first match, so the first matching VM always starts the
                // best list.
                if (best <= 0) {
                    best = matches;
                    foundBestMatch.add(virtualMachine);
                } else {
                    if (best == matches) {
                        foundBestMatch.add(virtualMachine);
                    } else if (matches < best) {
                        best = matches;
                        foundBestMatch.clear();
                        foundBestMatch.add(virtualMachine);
                    }
                }
            }
        }
        if (foundBestMatch.size() > 1) {
            // The message lists each tied VM on its own line with its id and short name.
            StringBuilder sb = new StringBuilder();
            sb.append("Too many JVMs match name expression '").append(pattern).append("':");
            for (JvmOnMonitoredVm virtualMachine : foundBestMatch) {
                sb.append("\n").append(JvmOnStringUtils.formatLeft(String.valueOf(virtualMachine.getVmid()), 15)).append(" ").append(virtualMachine.getShortName());
            }
            return NOptional.ofError(NMsg.ofC(sb.toString()));
        }
        if (foundBestMatch.isEmpty()) {
            return NOptional.ofNamedEmpty("JVM " + pattern);
        } else {
            return NOptional.of(foundBestMatch.get(0));
        }
    }

    @Override
    public NOptional<JvmOnMonitoredVm> findVm(int id, String name) {
        for (JvmOnMonitoredVm virtualMachine : findVms(id < 0 ? new int[0] : new int[]{id,})) {
            if (virtualMachine.getVmid() == id) {
                if (!virtualMachine.refresh()) {
                    return NOptional.ofError(NMsg.ofC("Failed to refresh JVM %s", name));
                }
                return NOptional.of(virtualMachine);
            } else if (name != null) {
                if (JvmOnNumberUtils.isInt(name)) {
                    if (virtualMachine.getVmid() == JvmOnNumberUtils.convertToInt(name, -1)) {
                        if (!virtualMachine.refresh()) {
                            return NOptional.ofError(NMsg.ofC("Failed to refresh JVM %s", name));
                        }
                        return NOptional.of(virtualMachine);
                    }
                } else {
                    if (virtualMachine.getLongName().toLowerCase().contains(name.toLowerCase())) {
                        if (!virtualMachine.refresh()) {
                            return NOptional.ofError(NMsg.ofC("Failed to refresh JVM %s", name));
                        }
                        return NOptional.of(virtualMachine);
                    }
                }
            }
        }
        return NOptional.ofNamedEmpty("JVM " + id + "," + name);
    }

    /**
     * First collected match, or null when the search found nothing.
     */
    public NamePathAndValue findOne(String searchCriteria, int vmPid, JvmOnConvertManager convertManager, GlobalConfig globalConfig) {
        List<NamePathAndValue> list = findList(searchCriteria, vmPid, convertManager, globalConfig);
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * findList, findMap and findTree run the same collection and differ only in the collector
     * visitor that shapes the result.
     */
    public List<NamePathAndValue> findList(String searchCriteria, int vmPid, JvmOnConvertManager convertManager, GlobalConfig globalConfig) {
        ListCollectorVisitor collectorVisitor = new ListCollectorVisitor(new JvmOnSearchListNamePathFilter(searchCriteria));
        collectVmId(collectorVisitor, searchCriteria, vmPid, convertManager, globalConfig);
        List<NamePathAndValue> result = collectorVisitor.getResult();
        return result;
    }

    public ExtendedMap<JvmOnParam, Object> findMap(String searchCriteria, int vmPid, JvmOnConvertManager convertManager, GlobalConfig globalConfig) {
        MapCollectorVisitor collectorVisitor = new MapCollectorVisitor(new JvmOnSearchListNamePathFilter(searchCriteria));
        collectVmId(collectorVisitor, searchCriteria, vmPid, convertManager, globalConfig);
        return collectorVisitor.getResult();
    }

    public Node findTree(String searchCriteria, int vmPid, JvmOnConvertManager convertManager, GlobalConfig globalConfig) {
        NodeCollectorVisitor collectorVisitor = new NodeCollectorVisitor(new JvmOnSearchListNamePathFilter(searchCriteria));
        collectVmId(collectorVisitor, searchCriteria, vmPid, convertManager, globalConfig);
        return collectorVisitor.getResult();
    }

    /**
     * Builds a one-off dump command aimed only at vmPid with the given search, discards all log
     * output, and runs a MegaCollector; results build up in collectorVisitor, which is also
     * wrapped as the values tracker.
     */
    private void collectVmId(NamePathVisitor collectorVisitor, String searchCriteria, int vmPid, JvmOnConvertManager convertManager, GlobalConfig globalConfig) {
        MegaCollector cc = new MegaCollector(this);
        TrackerNamePathVisitor valuesTracker = new TrackerNamePathVisitor(collectorVisitor, true);
        JvmOnActionDataImpl data = new JvmOnActionDataImpl()
                .setService(this)
                .setVisitor(collectorVisitor)
                .setConvertManager(convertManager)
                .setNoHeader(false)
                .setNoFooter(false)
                .setOut(new NoJvmOnActionLogger())
                .setConfigContext(
                        new JvmOnCommandContextImpl()
                                .setGlobalConfig(globalConfig)
                                .setConfig(
                                        new JvmOnDumpCommand()
                                                .setSources(new JvmOnSourceJvmConfig(new int[]{vmPid}))
                                                .setSearch(searchCriteria)
                                )
                )
                ;
        JvmOnMegaCollectorConfig config = new JvmOnMegaCollectorConfig()
                .setVisitor(collectorVisitor)
                .setValuesTracker(valuesTracker)
                .setData(data)
                ;
        cc.collect(config);
    }


    /**
     * Runs a collection with a configuration prepared by the caller, unlike collectVmId, which
     * builds its own.
     */
    public void visit(JvmOnMegaCollectorConfig config){
        MegaCollector cc = new MegaCollector(this);
        cc.collect(config);
    }


    /**
     * Every value in the pass shares one timestamp. Example: with now = 10000000, history keeps
     * samples stamped 6400000 or later, at most 1000 per path. Only keys reported as new update
     * the live map, history and all values.
     */
    public void onVisitNewValues(ValuesTracker valuesTracker) {
        long now = System.currentTimeMillis();
        // Cleared first so the live map holds only this pass, even when the start-of-visit clear
        // did not run.
        clearNewValues();
        for (JvmOnParam jvmOnParam : valuesTracker.newKeySet()) {
            Object v = valuesTracker.getNewValue(jvmOnParam);

            repo.addNewValue(jvmOnParam, v);

            repo.addHistory(jvmOnParam, new TimedValue(now, v));

            // Trimming right after each append keeps every path's history within both limits.
            repo.truncateHistory(jvmOnParam,
                    now - historyWindowMillis,
                    maxHistorySize);

            repo.addAllValue(jvmOnParam, valuesTracker.getAllValue(jvmOnParam));
        }
    }

    public void clearNewValues() {
        repo.clearNewValues();
    }

    private final long historyWindowMillis = 3_600_000; // 1 hour

    // max values to keep per metric (e.g. 1000)
    private final int maxHistorySize = 1000;

    /**
     * Capping at 100 right after each append keeps only the newest 100 events.
     */
    public void addEvent(JvmOnNamePathEvent t) {
        repo.addRecentEvent(t);
        repo.truncateRecentEvents(100);
    }

    public Map<String, Object> findAllValuesDtos() {
        return DtoConverter.toMapOfStringAndObject(repo.findAllValues());
    }
    public Map<JvmOnParam, Object> findAllValues() {
        return repo.findAllValues();
    }

    public Map<String, Object> findLiveValuesDtos() {
        return DtoConverter.toMapOfStringAndObject(repo.findLiveValues());
    }
    public Map<JvmOnParam, Object> findLiveValues() {
        return repo.findLiveValues();
    }

    /**
     * The repo is already capped at 100 by addEvent, so this limit normally returns all stored
     * events.
     */
    public List<JvmOnEventDto> findRecentEventsDtos() {
        return repo.findRecentEvents(100).stream().map(x -> DtoConverter.toNamePathEventDto(x)).collect(Collectors.toList());
    }

    @Override
    public Map<JvmOnParam, List<TimedValue>> findNumericHistory() {
        return repo.findNumericHistory();
    }

    @Override
    public int getMaxHistorySize() {
        return maxHistorySize;
    }

    /**
     * A window of zero or less becomes -1, which disables time filtering; otherwise samples older
     * than now minus window are dropped, e.g. window 60000 at now 1000000 keeps timestamps from
     * 940000.
     */
    public Map<String, List<TimeAndValueDto>> findHistoryDtos(String pathStr, long window) {
        List<JvmOnParam> historyPaths = repo.findHistoryPaths();
        if (pathStr == null) {
            Map<String, List<TimeAndValueDto>> map = new HashMap<>();
            for (JvmOnParam match : historyPaths) {
                List<TimeAndValueDto> a = repo.findHistory(match, window <= 0 ? -1 : System.currentTimeMillis() - window).stream().map(DtoConverter::toTimeValueDto).collect(Collectors.toList());
                map.put(match.toString(), a);
            }
            return map;
        } else {
            // The first path that matches wins; the order comes from the concurrent map's key set,
            // so several matches may give any one of them.
            JvmOnParam match = historyPaths.stream().filter(np -> np.matchesString(pathStr)).findFirst().orElse(null);
            if (match == null) {
                return new HashMap<>();
            } else {
                List<TimeAndValueDto> a = repo.findHistory(match, window <= 0 ? -1 : System.currentTimeMillis() - window).stream().map(DtoConverter::toTimeValueDto).collect(Collectors.toList());
                Map<String, List<TimeAndValueDto>> map = new HashMap<>();
                map.put(match.toString(), a);
                return map;
            }
        }
    }

    /**
     * Forwards each event to addEvent so the capped recent-event list is kept up to date.
     */
    private final JvmEventListener eventsListener0 = new JvmEventListener() {
        @Override
        public void onStartVisit() {
        }

        @Override
        public void onEvent(JvmOnNamePathEvent event) {
            addEvent(event);
        }
    };
    /**
     * Stores nothing per value during the visit; everything is taken from the ValuesTracker when
     * the visit ends.
     */
    private final JvmOnMapVisitorListener valuesListener0 = new JvmOnMapVisitorListener() {
        @Override
        public void onStartVisit() {
            clearNewValues();
        }

        @Override
        public void onNamePathValue(JvmOnNamePathEvent event) {

        }

        @Override
        public void onEndVisit(ValuesTracker valuesTracker) {
            onVisitNewValues(valuesTracker);
        }
    };

    /**
     * A null command fails with NullPointerException at getClass, and an unknown type with
     * IllegalArgumentException; the dump executor is told whether a console is attached.
     */
    public JvmOnCommandExecutor createExecutor(String id, JvmOnCommand data, GlobalConfig globalConfig) {
        if (data instanceof JvmOnDumpCommand) {
            return new net.obnevex.jvmon.commands.dump.DumpJvmOnCommandExecutor(this, (JvmOnDumpCommand) data, globalConfig, id, System.console() != null);
        } else if (data instanceof JvmOnListCommand) {
            return new net.obnevex.jvmon.commands.list.ListJvmOnCommandExecutor(this, (JvmOnListCommand) data, id);
        } else if (data instanceof JvmOnServerCommand) {
            return new net.obnevex.jvmon.commands.server.ServerJvmOnCommandExecutor(this, (JvmOnServerCommand) data, id);
        } else if (data instanceof JvmOnConfigCommand) {
            return new net.obnevex.jvmon.commands.config.ConfigJvmOnCommandExecutor(this, (JvmOnConfigCommand) data, id);
        }else{
            throw new IllegalArgumentException("Unrecognized command " + data.getClass().getName());
        }
    }

    /**
     * Immutable holder of a rid, a date and a file; getDate returns the stored Date object itself.
     */
    public static class JmxMonFileInfo {
        private final String rid;
        private final Date date;
        private final File file;

        public JmxMonFileInfo(String rid, Date date, File file) {
            this.rid = rid;
            this.date = date;
            this.file = file;
        }

        public String getRid() {
            return rid;
        }

        public Date getDate() {
            return date;
        }

        public File getFile() {
            return file;
        }
    }

    /**
     * Discards all output so that the lookups run through collectVmId print nothing.
     */
    private static class NoJvmOnActionLogger implements JvmOnActionLogger {

        public NoJvmOnActionLogger() {
        }

        @Override
        public void validate() {
        }

        @Override
        public void println(String header) {
        }
    }
}
