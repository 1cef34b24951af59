package net.obnevex.jvmon.impl.java8;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnVmConnectionState;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.jvmon.util.reflection.ClsProxy;
import net.obnevex.nuts.text.NMsg;

/**
 * Local monitored VM for a Java 8 runtime: the attach API is reached by reflection through
 * {@link ToolsLoader} (tools.jar), and the JMX connection goes through the VM's local connector
 * address, starting its management agent first when it publishes none.
 */
public class LocalJvmOnMonitoredVm implements JvmOnMonitoredVm {

    public static final String JMXREMOTE_LOCAL_CONNECTOR_ADDRESS
            = "com.sun.management.jmxremote.localConnectorAddress";
    private static final String VIRTUAL_MACHINE = "com.sun.tools.attach.VirtualMachine";

    private final int vmid;
    private final String cmdLine;
    private final boolean isAttachSupported;
    private String address;
    private String extendedCmdLine;
    private String[] extendedCmdLineArray;
    private JMXConnector jmxc;
    private MBeanServerConnection server;
    private volatile JvmOnVmConnectionState connectionState = JvmOnVmConnectionState.DISCONNECTED;

    public LocalJvmOnMonitoredVm(int vmid, String cmdLine, boolean canAttach, String connectorAddress) {
        this.vmid = vmid;
        this.cmdLine = cmdLine == null ? "" : cmdLine;
        this.isAttachSupported = canAttach;
        this.address = connectorAddress;
    }

    @Override
    public void startManagementAgent() throws IOException {
        if (isManageable()) {
            return;
        }
        if (!isAttachSupported) {
            throw new IOException("VM " + vmid + " does not support dynamic attach.");
        }
        try {
            ClsProxy vmClass = ToolsLoader.INSTANCE.forName(VIRTUAL_MACHINE);
            Object vm = vmClass.invokeStatic("attach", new Class[]{String.class}, String.valueOf(vmid));
            try {
                String localAddress = (String) vmClass.invoke(vm, "startLocalManagementAgent", null);
                if (localAddress == null) {
                    Properties agentProps = (Properties) vmClass.invoke(vm, "getAgentProperties", null);
                    localAddress = agentProps.getProperty(JMXREMOTE_LOCAL_CONNECTOR_ADDRESS);
                }
                this.address = localAddress;
            } finally {
                vmClass.invoke(vm, "detach", null);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
        if (!isManageable()) {
            throw new IOException("Failed to obtain connector address for VM " + vmid);
        }
    }

    @Override
    public int getVmid() {
        return vmid;
    }

    @Override
    public boolean isManageable() {
        return address != null && !address.isEmpty();
    }

    @Override
    public boolean isAttachable() {
        return isAttachSupported;
    }

    @Override
    public String connectorAddress() {
        return address;
    }

    /**
     * The first word of the command line (main class or jar path).
     */
    @Override
    public String getClassName() {
        return cmdLine.split(" ")[0];
    }

    @Override
    public String getName() {
        if (!cmdLine.isEmpty()) {
            return getClassName();
        }
        return isManageable() ? address : "<<UNKNOWN>>";
    }

    @Override
    public String getLongName() {
        if (!cmdLine.isEmpty()) {
            return cmdLine;
        }
        return isManageable() ? address : "<<UNKNOWN>>";
    }

    /**
     * The last dot-separated part of the class name: "org.example.Main" gives "Main".
     */
    @Override
    public String getShortName() {
        String[] x = getClassName().split("\\.");
        return x[x.length - 1];
    }

    @Override
    public String getCmdLine() {
        return cmdLine;
    }

    /**
     * Read once from /proc/&lt;pid&gt;/cmdline on Linux; "" elsewhere or when it cannot be read.
     */
    @Override
    public synchronized String getExtendedCmdLine() {
        if (extendedCmdLine == null) {
            extendedCmdLine = "";
            extendedCmdLineArray = new String[0];
            File f = new File("/proc/" + vmid + "/cmdline");
            if ("linux".equalsIgnoreCase(System.getProperty("os.name")) && f.isFile()) {
                try {
                    extendedCmdLineArray = new String(Files.readAllBytes(f.toPath())).split("\0");
                    extendedCmdLine = String.join(" ", extendedCmdLineArray);
                } catch (IOException e) {
                    // left empty
                }
            }
        }
        return extendedCmdLine;
    }

    @Override
    public String[] getExtendedCmdLineArray() {
        getExtendedCmdLine();
        return extendedCmdLineArray;
    }

    @Override
    public JvmOnVmConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public boolean refresh() {
        disconnect();
        return connect();
    }

    /**
     * Returns true when connected (already or now). A failure is logged and leaves the VM
     * disconnected.
     */
    @Override
    public synchronized boolean connect() {
        if (isConnected()) {
            return true;
        }
        connectionState = JvmOnVmConnectionState.CONNECTING;
        try {
            startManagementAgent();
            JMXConnector c = JMXConnectorFactory.connect(new JMXServiceURL(address));
            c.addConnectionNotificationListener((n, h) -> {
                if (JMXConnectionNotification.CLOSED.equals(n.getType())
                        || JMXConnectionNotification.FAILED.equals(n.getType())) {
                    connectionState = JvmOnVmConnectionState.DISCONNECTED;
                }
            }, null, null);
            jmxc = c;
            server = c.getMBeanServerConnection();
            connectionState = JvmOnVmConnectionState.CONNECTED;
            return true;
        } catch (Exception e) {
            JvmOnLog.log(NMsg.ofC("failed to connect to JVM %s : %s", vmid, e).asError());
            disconnect();
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        return connectionState == JvmOnVmConnectionState.CONNECTED;
    }

    @Override
    public synchronized void disconnect() {
        if (jmxc != null) {
            try {
                jmxc.close();
            } catch (IOException e) {
                // the connection is dropped anyway
            }
        }
        jmxc = null;
        server = null;
        connectionState = JvmOnVmConnectionState.DISCONNECTED;
    }

    /**
     * The connection to the VM's MBean server, connecting first if needed; null when that fails.
     */
    @Override
    public synchronized MBeanServerConnection getMBeanServerConnection() {
        if (!isConnected()) {
            connect();
        }
        return server;
    }

    @Override
    public String toString() {
        return cmdLine;
    }
}
