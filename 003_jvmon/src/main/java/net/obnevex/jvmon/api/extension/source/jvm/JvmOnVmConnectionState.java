package net.obnevex.jvmon.api.extension.source.jvm;

/**
 * State of the JMX connection to a monitored VM.
 */
public enum JvmOnVmConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
