/*
 * Finds local Java processes through the Attach API and wraps each in an object that can start a
 * JMX agent in the target and connect to it. The static listing attaches to every listed VM to
 * read its local connector address, then tries the caller's extra pids, and each object records
 * whether attach worked and which address it found. isManageable turns true only once a non-empty
 * address is known, either from the listing or from startManagementAgent. Every connection method
 * goes through one lazily created ProxyClient17 held per object. Name accessors derive their text
 * from the command line, and the extended command line is read once from /proc on Linux.
 */
package net.obnevex.jvmon.impl.java17;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServerConnection;

import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnVmConnectionState;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.jvmon.util.JvmOnNumberUtils;
import net.obnevex.nuts.text.NMsg;

/**
 * Local monitored VM implementation based on the Attach API.
 */
public class LocalJvmOnMonitoredVm17 implements JvmOnMonitoredVm {

    /**
     * Agent property key whose value is the local JMX connector address; a non-empty value is what
     * makes a VM count as manageable.
     */
    public static final String JMXREMOTE_LOCAL_CONNECTOR_ADDRESS
            = "com.sun.management.jmxremote.localConnectorAddress";

    /**
     * Null means no address is known, and an empty string means attach worked but no agent address
     * was set; isManageable and startManagementAgent treat both as "no address".
     */
    private String address;
    private String cmdLine;
    private String displayName;
    private String extendedCmdLine;
    private String[] extendedCmdLineArray;
    private int vmid;
    /**
     * For listed VMs this is true only when resolveConnectorAddress returned non-null, that is,
     * when attach succeeded; extra pids that get added always have it true.
     */
    private boolean isAttachSupported;
    private ProxyClient17 client = null;

    public LocalJvmOnMonitoredVm17(
            int vmid,
            String cmdLine,
            boolean canAttach,
            String connectorAddress
    ) {
        this.vmid = vmid;
        this.cmdLine = cmdLine;
        this.address = connectorAddress;
        this.isAttachSupported = canAttach;
        // Computed once here, so cmdLine must be non-null or split throws.
        this.displayName = getDisplayName(cmdLine);
    }

    /**
     * Shortens a jar path to its file name and keeps the arguments, e.g. "/opt/app/server.jar
     * --port 80" gives "server.jar --port 80", while "com.acme.Main arg" is returned unchanged.
     */
    private static String getDisplayName(String cmdLine) {
        String[] res = cmdLine.split(" ", 2);
        if (res[0].endsWith(".jar")) {
            File jarfile = new File(res[0]);
            String name = jarfile.getName();
            if (res.length == 2) {
                name += " " + res[1];
            }
            return name;
        } else {
            return cmdLine;
        }
    }

    /**
     * Returns an empty map if listing fails. Ids of zero or below are skipped, and the first entry
     * for a pid wins. Extra pids that cannot be attached are logged and left out. One listing at a
     * time: the JDK's VM listing and attach are not safe for several threads at once.
     */
    public static synchronized Map<Integer, JvmOnMonitoredVm> getAllVirtualMachines(int... vpcExtraVmIds) {
        Map<Integer, JvmOnMonitoredVm> map = new HashMap<>();
        List<VirtualMachineDescriptor> list;
        try {
            list = VirtualMachine.list();
        } catch (Exception e) {
            JvmOnLog.log(NMsg.ofC("Failed to list VMs: %s", e).asError());
            return map;
        }
        for (VirtualMachineDescriptor vmd : list) {
            // For each Java application currently running in a Java virtual machine
            // the JVM's local connector address (if present) is used to identify
            // the address.
            int vmid = JvmOnNumberUtils.convertToInt(vmd.id(), -1);
            // convertToInt falls back to -1, so a non-numeric descriptor id lands here as -1 and
            // is skipped.
            if(vmid>0) {
                if(!map.containsKey(vmid)){
                    // Attaches to each listed VM in turn; a null result means attach failed and
                    // becomes canAttach false.
                    String connectorAddress = resolveConnectorAddress(vmd);
                    map.put(vmid, new LocalJvmOnMonitoredVm17(
                            vmid, vmd.displayName(), connectorAddress != null, connectorAddress));
                }
            }
        }
        if (vpcExtraVmIds != null) {
            for (int pid : vpcExtraVmIds) {
                if(pid>0) {
                    if(!map.containsKey(pid)){
                        // The pid text serves as both attach target and cmdLine, so the name
                        // accessors of an extra VM return the pid as a string.
                        String name = String.valueOf(pid);
                        String connectorAddress = null;
                        try {
                            VirtualMachine vm = VirtualMachine.attach(name);
                            try {
                                connectorAddress =
                                        (String) vm.getAgentProperties().get(
                                                JMXREMOTE_LOCAL_CONNECTOR_ADDRESS);
                            } finally {
                                // A detach failure here falls to the catch below, so the pid is
                                // logged and left out even though its address was read.
                                vm.detach();
                            }
                            // connectorAddress can be null when the target has no agent running,
                            // so the VM stays unmanageable until startManagementAgent runs.
                            map.put(pid, new LocalJvmOnMonitoredVm17(pid, name,true, connectorAddress));
                        } catch (Exception ex) {
                            JvmOnLog.log(NMsg.ofC("not attachable pid=%d : %s", pid, ex).asError());
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * No extra pids are passed; the varargs parameter becomes an empty array, so only the JDK's
     * own listing is used.
     */
    public static JvmOnMonitoredVm[] getAllVirtualMachinesArray() {
        Map<Integer, JvmOnMonitoredVm> m = getAllVirtualMachines();
        return m.values().toArray(new JvmOnMonitoredVm[0]);
    }

    private static String resolveConnectorAddress(VirtualMachineDescriptor vmd) {
        VirtualMachine vm = null;
        try {
            vm = VirtualMachine.attach(vmd);
            Properties agentProps = vm.getAgentProperties();
            String address = (String) agentProps.get(JMXREMOTE_LOCAL_CONNECTOR_ADDRESS);
            // Maps a missing property to "" so the caller can tell "attached, no agent" (canAttach
            // true) from "could not attach" (null, canAttach false).
            return (address != null ? address : "");
        } catch (Exception e) {
            return null;// return null if not possible to get address
        } finally {
            if (vm != null) {
                // Ignore exceptions on detach as the worst case scenario is that
                // vm is left attached.
                try {
                    vm.detach();
                } catch (IOException x) {
                }
            }
        }
    }

    /**
     * Returns at once when an address is already known; otherwise it needs dynamic attach, and it
     * throws IOException when attach is unsupported or no address results.
     */
    @Override
    public void startManagementAgent() throws IOException {
        if (address != null && !address.isEmpty()) {
            return;
        }
        // The management agent is started dynamically using the
        // startLocalManagementAgent command if the target JVM supports
        // dynamic attach.
        if (isAttachSupported) {
            loadManagementAgent();
            if (address != null && !address.isEmpty()) {
                return;
            }
            throw new IOException("Failed to obtain connector address for VM " + vmid);
        }
        throw new IOException("VM " + vmid + " does not support dynamic attach.");
    }

    /**
     * Attaches to the target VM and starts the local management agent,
     * which sets up the JMX connector server for local monitoring.
     */
    private void loadManagementAgent() throws IOException {
        VirtualMachine vm = null;
        String name = String.valueOf(vmid);
        try {
            // Attaches by pid string rather than by descriptor; any attach error is rethrown as
            // IOException with the original as cause.
            vm = VirtualMachine.attach(name);
        } catch (Exception x) {
            IOException ioe = new IOException(x.getMessage());
            ioe.initCause(x);
            throw ioe;
        }

        try {
            // The address returned by starting the agent is preferred; the agent properties are
            // read only when it is null.
            String localAddress = vm.startLocalManagementAgent();

            if (localAddress != null) {
                this.address = localAddress;
                return;
            }

            Properties agentProps = vm.getAgentProperties();
            // This can still leave address null, in which case startManagementAgent throws.
            this.address = (String) agentProps.
                    get(JMXREMOTE_LOCAL_CONNECTOR_ADDRESS);

        } catch (Exception x) {
            IOException ioe = new IOException(x.getMessage());
            ioe.initCause(x);
            throw ioe;
        } finally {
            // Ignore exceptions on detach as the worst case scenario is that
            // vm is left attached.
            try {
                // vm is non-null here because a failed attach has already thrown before this try.
                vm.detach();
            } catch (IOException x) {
            }
        }
    }

    public int getVmid() {
        return vmid;
    }

    public int vmid() {
        return vmid;
    }

    @Override
    public boolean isManageable() {
        return (address != null) && (!address.isEmpty());
    }

    @Override
    public boolean isAttachable() {
        return isAttachSupported;
    }

    @Override
    public String connectorAddress() {
        return address;
    }

    public String getAddress() {
        return this.address;
    }

    @Override
    public String getClassName() {
        // Returns the first space-separated token, e.g. "com.acme.Main -x" gives "com.acme.Main";
        // an empty cmdLine gives "".
        String[] split = cmdLine.split(" ");
        return split[0];
    }

    @Override
    public String getName() {
        if (cmdLine != null && !cmdLine.isEmpty()) {
            return getClassName();
        }
        // Falls back to the connector address and then to a fixed placeholder when there is no
        // command line.
        if (address != null && !address.isEmpty()) {
            return address;
        }
        return "<<UNKNOWN>>";
    }

    @Override
    public String getLongName() {
        if (cmdLine != null && !cmdLine.isEmpty()) {
            return cmdLine;
        }
        if (address != null && !address.isEmpty()) {
            return address;
        }
        return "<<UNKNOWN>>";
    }

    @Override
     public String getShortName(){
        // Takes the last dot-separated part of the first token, e.g. "com.acme.Main -x" gives
        // "Main".
        String[] split = cmdLine.split(" ");
        String[] x = split[0].split("\\.");
        return x[x.length - 1];
    }

    @Override
    public String getCmdLine() {
        return cmdLine;
    }

    public String displayName() {
        return displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return cmdLine;
    }

    /**
     * Creates the client on first use and caches it; a creation IOException surfaces as
     * IllegalArgumentException from every connection method below.
     */
    private ProxyClient17 getClient() {
        if (client == null) {
            try {
                client = ProxyClient17.getProxyClient(this);
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot create ProxyClient17 for VM " + this.vmid, e);
            }
        }
        return client;
    }

    @Override
    public JvmOnVmConnectionState getConnectionState() {
        return getClient().getConnectionState();
    }

    @Override
    public boolean refresh() {
        // The connection is shared by every command that reads this VM, so a live one is kept and
        // only a dropped one is made anew.
        return connect();
    }

    @Override
    public boolean connect() {
        return getClient().connect();
    }

    @Override
    public boolean isConnected() {
        return getClient().isConnected();
    }

    @Override
    public void disconnect() {
        getClient().disconnect();
    }

    @Override
    public MBeanServerConnection getMBeanServerConnection() {
        return getClient().getMBeanServerConnection();
    }

    public String[] getExtendedCmdLineArray() {
        // Called for its side effect of filling extendedCmdLineArray on first use.
        getExtendedCmdLine();
        return extendedCmdLineArray;
    }

    /**
     * Reads /proc/<pid>/cmdline only when os.name equals "linux" ignoring case; its NUL-separated
     * args, e.g. "java\0-Xmx1g\0Main\0", become ["java","-Xmx1g","Main"] and "java -Xmx1g Main". A
     * missing file, an error or another OS caches empty values, so the read is never retried.
     */
    public String getExtendedCmdLine() {
        if (extendedCmdLine == null) {
            if ("linux".equalsIgnoreCase(System.getProperty("os.name"))) {
                try {
                    File f = new File("/proc/" + vmid + "/cmdline");
                    if (f.isFile()) {
                        String z = new String(Files.readAllBytes(f.toPath()));
                        extendedCmdLineArray = z.split("\0");
                        extendedCmdLine = String.join(" ", extendedCmdLineArray);
                    } else {
                        extendedCmdLine = "";
                        extendedCmdLineArray = new String[0];
                    }
                } catch (Exception e) {
                    extendedCmdLine = "";
                    extendedCmdLineArray = new String[0];
                }
            } else {
                extendedCmdLine = "";
                extendedCmdLineArray = new String[0];
            }
        }
        return extendedCmdLine;
    }
}
