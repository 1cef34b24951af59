/*
 * Finds local JVMs, picks one by numeric id or by a scored name expression, and reads monitored
 * values from a chosen JVM by running a MegaCollector. The list, map and tree lookups differ only
 * in the collector visitor they build. collectVmId wraps that visitor with a value tracker and a
 * dump-command context limited to one JVM id and the search text, runs the collection, and the
 * caller then reads the visitor's result. The service also holds the event and value listener
 * lists and the global properties. It passes itself into each MegaCollector and command executor
 * it creates.
 */
package net.obnevex.jvmon.service;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import net.obnevex.jvmon.api.JvmOnConvertManager;
import net.obnevex.jvmon.api.action.JvmOnActionLogger;
import net.obnevex.jvmon.api.commands.GlobalConfig;
import net.obnevex.jvmon.api.commands.JvmOnCommand;
import net.obnevex.jvmon.api.commands.config.JvmOnConfigCommand;
import net.obnevex.jvmon.api.commands.dump.JvmOnDumpCommand;
import net.obnevex.jvmon.api.commands.dump.JvmOnSourceJvmConfig;
import net.obnevex.jvmon.api.commands.dump.run.JvmOnMegaCollectorConfig;
import net.obnevex.jvmon.api.commands.dump.run.JvmOnSearchListNamePathFilter;
import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.api.extension.source.jvm.MonitoredVmFactories;
import net.obnevex.jvmon.api.util.ExtendedMap;
import net.obnevex.jvmon.api.visitor.JvmOnMapVisitorListener;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.commands.config.ConfigJvmOnCommandExecutor;
import net.obnevex.jvmon.commands.dump.DumpJvmOnCommandExecutor;
import net.obnevex.jvmon.commands.dump.JvmOnActionDataImpl;
import net.obnevex.jvmon.commands.dump.connectors.MegaCollector;
import net.obnevex.jvmon.commands.dump.connectors.collectors.ListCollectorVisitor;
import net.obnevex.jvmon.commands.dump.connectors.collectors.MapCollectorVisitor;
import net.obnevex.jvmon.commands.dump.connectors.collectors.NodeCollectorVisitor;
import net.obnevex.jvmon.commands.dump.run.JvmOnCommandContextImpl;
import net.obnevex.jvmon.commands.dump.visitor.TrackerNamePathVisitor;
import net.obnevex.jvmon.commands.list.JvmOnListCommand;
import net.obnevex.jvmon.commands.list.ListJvmOnCommandExecutor;
import net.obnevex.jvmon.commands.server.JvmOnServerCommand;
import net.obnevex.jvmon.commands.server.ServerJvmOnCommandExecutor;
import net.obnevex.jvmon.expr.JvmOnJvmIdParser;
import net.obnevex.jvmon.util.JvmOnNumberUtils;
import net.obnevex.jvmon.util.JvmOnStringUtils;
import net.obnevex.jvmon.util.NamePathAndValue;
import net.obnevex.jvmon.util.Node;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NOptional;

public class JvmOnJvmOnServiceImpl implements JvmOnJvmOnService {


    /**
     * Scores a VM against a name expression for vmMatches.
     */
    private final JvmOnJvmIdParser jvmOnJvmIdParser = new JvmOnJvmIdParser();
    /**
     * Listeners are kept in insertion order. The same listener may be added twice, and remove
     * drops only its first occurrence.
     */
    private final List<JvmOnMapVisitorListener> eventsListener = new ArrayList<>();
    private final List<JvmOnMapVisitorListener> valuesListener = new ArrayList<>();
    /**
     * Package-private, and written by setVar.
     */
    Properties globalProperties = new Properties();

    public Properties getGlobalProperties() {
        return globalProperties;
    }

    /**
     * Properties is a Hashtable, so a null name or value here throws NullPointerException.
     */
    public void setVar(String name, String value) {
        globalProperties.put(name, value);
    }

    @Override
    public void addEventsListener(JvmOnMapVisitorListener jvmOnMapVisitorListener) {
        eventsListener.add(jvmOnMapVisitorListener);
    }

    @Override
    public void removeEventsListener(JvmOnMapVisitorListener jvmOnMapVisitorListener) {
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
    public List<JvmOnMapVisitorListener> getEventsListeners() {
        // Returns a copy, so callers cannot change the registered list, and later add or remove
        // calls do not affect a list already returned.
        return new ArrayList<>(eventsListener);
    }

    @Override
    public List<JvmOnMapVisitorListener> getValuesListeners() {
        return new ArrayList<>(valuesListener);
    }

    @Override
    public JvmOnMonitoredVm[] findVms() {
        // Passes an empty id array, the same filter that findVm(int, String) uses when its id is
        // not positive.
        return findVms(new int[0]);
    }

    @Override
    public JvmOnMonitoredVm[] findVms(int[] ids) {
        return MonitoredVmFactories.get().getAllVirtualMachines(ids);
    }


    /**
     * Returns the parser's score for vm. findVm counts any positive score as a match and treats a
     * smaller positive score as a closer match.
     */
    public int vmMatches(JvmOnMonitoredVm vm, String nameExpression) {
        return jvmOnJvmIdParser.eval(nameExpression, vm);
    }

    @Override
    public NOptional<JvmOnMonitoredVm> findVm(String nameExpression) {
        // Null becomes an empty expression, so neither the numeric parse nor the alias evaluation
        // sees null.
        if (nameExpression == null) {
            nameExpression = "";
        }
        // Text that is not a number gives -1, so "0", negative numbers and names all take the
        // alias branch below.
        int vmId = JvmOnNumberUtils.convertToInt(nameExpression, -1);
        JvmOnMonitoredVm[] vms = findVms();
        // A positive id must match a vmid exactly, and name matching is not tried after it: "1234"
        // with no JVM 1234 returns empty even if some JVM name contains 1234.
        if (vmId > 0) {
            for (JvmOnMonitoredVm vm : vms) {
                if (vm.getVmid() == vmId) {
                    return NOptional.of(vm);
                }
            }
            return NOptional.ofNamedEmpty("JVM " + vmId);
        } else {
            //alias mode
            List<JvmOnMonitoredVm> foundBestMatch = new ArrayList<>();
            List<JvmOnMonitoredVm> foundAnyMatch = new ArrayList<>();
            int best = -1;
            // Keeps only the VMs with the lowest positive score. For example, scores 3, 1, 2, 1
            // leave best at 1 with the second and fourth VMs.
            for (JvmOnMonitoredVm vm : vms) {
                int u = vmMatches(vm, nameExpression);
                if (u > 0) {
                    foundAnyMatch.add(vm);
                    // best starts at -1, so the first positive score sets it. Later scores above
                    // best are ignored.
                    if (best <= 0) {
                        best = u;
                        foundBestMatch.add(vm);
                    } else if (best == u) {
                        foundBestMatch.add(vm);
                    } else if (u < best) {
                        best = u;
                        foundBestMatch.clear();
                        foundBestMatch.add(vm);
                    }
                }
            }

            // A tie at the best score is reported as an error that lists each tied id, padded to
            // 15 columns, with its short name. No VM is picked in that case.
            if (foundBestMatch.size() > 1) {
                StringBuilder sb = new StringBuilder();
                sb.append("Too many JVMs match name expression '").append(nameExpression).append("':");
                for (JvmOnMonitoredVm virtualMachine : foundBestMatch) {
                    sb.append("\n").append(JvmOnStringUtils.formatLeft(String.valueOf(virtualMachine.getVmid()), 15))
                            .append(" ").append(virtualMachine.getShortName());
                }
                return NOptional.ofError(NMsg.ofC(sb.toString()));
            }
            if (foundBestMatch.isEmpty()) {
                return NOptional.ofNamedEmpty("JVM " + nameExpression);
            }
            return NOptional.of(foundBestMatch.get(0));
        }
    }

    @Override
    public NOptional<JvmOnMonitoredVm> findVm(int id, String name) {
        // A non-positive id is not used as a filter for the factory.
        int[] ids = id > 0 ? new int[]{id} : new int[0];
        // The first VM, in factory order, that matches by id or by name wins, and later VMs are
        // not checked. An ambiguous name substring therefore picks the first match without
        // reporting an error.
        for (JvmOnMonitoredVm vm : findVms(ids)) {
            if (vm.getVmid() == id) {
                // A match is refreshed before it is returned. A failed refresh ends the search
                // with an error instead of moving on to other VMs.
                if (!vm.refresh()) {
                    return NOptional.ofError(NMsg.ofC("Failed to refresh JVM %s",name));
                }
                return NOptional.of(vm);
            } else if (name != null) {
                // A numeric name is compared as a vmid. Any other name is a case-insensitive
                // substring test on the long name, so "server" matches "myapp.Server".
                if (JvmOnNumberUtils.isInt(name)) {
                    if (vm.getVmid() == JvmOnNumberUtils.convertToInt(name, -1)) {
                        if (!vm.refresh()) {
                            return NOptional.ofError(NMsg.ofC("Failed to refresh JVM %s",name));
                        }
                        return NOptional.of(vm);
                    }
                } else {
                    if (vm.getLongName().toLowerCase().contains(name.toLowerCase())) {
                        if (!vm.refresh()) {
                            return NOptional.ofError(NMsg.ofC("Failed to refresh JVM %s",name));
                        }
                        return NOptional.of(vm);
                    }
                }
            }
        }
        return NOptional.ofNamedEmpty("JVM "+id+","+name);
    }

    /**
     * Returns the first entry in the list collector's order, or null when nothing matched.
     */
    public NamePathAndValue findOne(String searchCriteria, int vmPid, JvmOnConvertManager convertManager, GlobalConfig globalConfig) {
        List<NamePathAndValue> list = findList(searchCriteria, vmPid, convertManager, globalConfig);
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * The filter built from searchCriteria decides which name paths the collector keeps. findMap
     * and findTree build the same filter.
     */
    public List<NamePathAndValue> findList(String searchCriteria, int vmPid, JvmOnConvertManager convertManager, GlobalConfig globalConfig) {
        ListCollectorVisitor collectorVisitor = new ListCollectorVisitor(
                new JvmOnSearchListNamePathFilter(searchCriteria)
        );
        collectVmId(collectorVisitor, searchCriteria, vmPid, convertManager, globalConfig);
        return collectorVisitor.getResult();
    }

    @Override
    public ExtendedMap<NamePath, Object> findMap(String searchCriteria, int vmPid, JvmOnConvertManager convertManager,
                                                 GlobalConfig globalConfig) {
        MapCollectorVisitor collectorVisitor = new MapCollectorVisitor(
                new JvmOnSearchListNamePathFilter(searchCriteria)
        );
        collectVmId(collectorVisitor, searchCriteria, vmPid, convertManager, globalConfig);
        return collectorVisitor.getResult();
    }

    public Node findTree(String searchCriteria, int vmPid, JvmOnConvertManager convertManager, GlobalConfig globalConfig) {
        NodeCollectorVisitor collectorVisitor = new NodeCollectorVisitor(
                new JvmOnSearchListNamePathFilter(searchCriteria)
        );
        collectVmId(collectorVisitor, searchCriteria, vmPid, convertManager, globalConfig);
        return collectorVisitor.getResult();
    }

    /**
     * Fills collectorVisitor with the values of the single JVM vmPid. The find methods read the
     * visitor's result right after this returns, so they rely on collect having finished by then.
     */
    private void collectVmId(NamePathVisitor collectorVisitor, String searchCriteria, int vmPid, JvmOnConvertManager convertManager, GlobalConfig globalConfig) {
        MegaCollector cc = new MegaCollector(this);
        // The tracker wraps the same collector visitor and goes into the config next to the plain
        // visitor.
        TrackerNamePathVisitor valuesTracker = new TrackerNamePathVisitor(collectorVisitor, true);
        // Headers and footers are enabled but all output goes to a discarding logger. The dump
        // command's source is only vmPid, and its search text is the same one the filter uses.
        JvmOnActionDataImpl data = new JvmOnActionDataImpl()
                .setService(this)
                .setVisitor(collectorVisitor)
                .setConvertManager(convertManager)
                .setNoHeader(false)
                .setNoFooter(false)
                .setOut(new NoJvmOnActionLogger())
                .setConfigContext(
                        new JvmOnCommandContextImpl().setGlobalConfig(globalConfig)
                                .setConfig(new JvmOnDumpCommand()
                                        .setSources(new JvmOnSourceJvmConfig(new int[]{vmPid}))
                                        .setSearch(searchCriteria)
                                ));
        JvmOnMegaCollectorConfig config = new JvmOnMegaCollectorConfig()
                .setVisitor(collectorVisitor)
                .setValuesTracker(valuesTracker)
                .setData(data);
        cc.collect(config);
    }


    /**
     * Runs a fresh collector against a config built by the caller. Unlike collectVmId, nothing
     * here sets the visitor, the tracker or the context.
     */
    public void visit(JvmOnMegaCollectorConfig config) {
        MegaCollector cc = new MegaCollector(this);
        cc.collect(config);
    }

    /**
     * Picks the executor by the command's runtime type. The dump executor is also told whether
     * System.console() is present, that is, whether the process has an interactive console.
     */
    public JvmOnCommandExecutor createExecutor(String runId, JvmOnCommand data, GlobalConfig globalConfig) {
        if (data instanceof JvmOnDumpCommand) {
            return new DumpJvmOnCommandExecutor(this, (JvmOnDumpCommand) data, globalConfig, runId, System.console() != null);
        }
        if (data instanceof JvmOnListCommand) {
            return new ListJvmOnCommandExecutor(this, (JvmOnListCommand) data, runId);
        }
        if (data instanceof JvmOnServerCommand) {
            return new ServerJvmOnCommandExecutor(this, (JvmOnServerCommand) data, runId);
        }
        if (data instanceof JvmOnConfigCommand) {
            return new ConfigJvmOnCommandExecutor(this, (JvmOnConfigCommand) data, runId);
        }
        // A null command fails every instanceof test and then throws NullPointerException at
        // getClass, before this exception is built.
        throw new IllegalArgumentException("Unrecognized command " + data.getClass().getName());
    }

    /**
     * Immutable holder pairing rid and date with a file. It has no logic of its own.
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
     * Logger that drops every call, so collections made through the find methods print nothing.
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
