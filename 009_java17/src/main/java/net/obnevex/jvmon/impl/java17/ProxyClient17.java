package net.obnevex.jvmon.impl.java17;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import net.obnevex.jvmon.api.extension.source.jvm.JvmOnVmConnectionState;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.nuts.text.NMsg;

/**
 * JMX connection to a local VM through its local connector address. When the VM publishes no
 * address yet, connecting starts its local management agent through the attach API first.
 * One client is kept per VM (pid and command line), so a VM listed again reuses its connection.
 */
public class ProxyClient17 {

    private static final Map<String, ProxyClient17> cache = new HashMap<>();

    private LocalJvmOnMonitoredVm17 vm;
    private JMXConnector jmxc;
    private MBeanServerConnection server;
    private volatile JvmOnVmConnectionState connectionState = JvmOnVmConnectionState.DISCONNECTED;

    private ProxyClient17(LocalJvmOnMonitoredVm17 vm) {
        this.vm = vm;
    }

    /**
     * The client of this VM; the VM given here is the one used from now on (it holds the
     * connector address).
     */
    public static ProxyClient17 getProxyClient(LocalJvmOnMonitoredVm17 vm) throws IOException {
        if (vm == null) {
            throw new IOException("missing VM");
        }
        String key = vm.getVmid() + ":" + vm.getCmdLine();
        synchronized (cache) {
            ProxyClient17 c = cache.get(key);
            if (c == null) {
                c = new ProxyClient17(vm);
                cache.put(key, c);
            } else {
                c.vm = vm;
            }
            return c;
        }
    }

    public JvmOnVmConnectionState getConnectionState() {
        return connectionState;
    }

    public boolean isConnected() {
        return connectionState == JvmOnVmConnectionState.CONNECTED;
    }

    /**
     * Returns true when connected (already or now). A failure is logged and leaves the client
     * disconnected.
     */
    public synchronized boolean connect() {
        if (isConnected()) {
            return true;
        }
        connectionState = JvmOnVmConnectionState.CONNECTING;
        // another lister may hand in a newer copy of the VM meanwhile: this connect uses one
        LocalJvmOnMonitoredVm17 vm = this.vm;
        try {
            if (!vm.isManageable()) {
                vm.startManagementAgent();
            }
            JMXConnector c = JMXConnectorFactory.connect(new JMXServiceURL(vm.connectorAddress()));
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
            JvmOnLog.log(NMsg.ofC("failed to connect to JVM %s : %s", vm.getVmid(), e).asError());
            disconnect();
            return false;
        }
    }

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
    public synchronized MBeanServerConnection getMBeanServerConnection() {
        if (!isConnected()) {
            connect();
        }
        return server;
    }
}
