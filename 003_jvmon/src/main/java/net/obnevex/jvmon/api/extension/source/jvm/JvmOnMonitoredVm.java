package net.obnevex.jvmon.api.extension.source.jvm;

import java.io.IOException;

import javax.management.MBeanServerConnection;

/**
 * A JVM visible on this host: its identity and command line, and the JMX connection to it.
 */
public interface JvmOnMonitoredVm {

    int getVmid();

    String getName();

    String getShortName();

    String getLongName();

    String getClassName();

    String getCmdLine();

    /**
     * Full command line with all arguments, "" when it cannot be read.
     */
    String getExtendedCmdLine();

    String[] getExtendedCmdLineArray();

    /**
     * True when a JMX connector address is known.
     */
    boolean isManageable();

    boolean isAttachable();

    String connectorAddress();

    /**
     * Starts the local JMX agent in the target VM when no connector address is known yet.
     */
    void startManagementAgent() throws IOException;

    JvmOnVmConnectionState getConnectionState();

    /**
     * Reconnects; returns true when connected afterwards.
     */
    boolean refresh();

    boolean connect();

    boolean isConnected();

    void disconnect();

    MBeanServerConnection getMBeanServerConnection();
}
