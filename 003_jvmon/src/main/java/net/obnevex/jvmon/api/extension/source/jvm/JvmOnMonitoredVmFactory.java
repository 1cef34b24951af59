package net.obnevex.jvmon.api.extension.source.jvm;

/**
 * Lists the JVMs of this host. Implementations are found with ServiceLoader
 * (see {@link MonitoredVmFactories}).
 */
public interface JvmOnMonitoredVmFactory {

    /**
     * Every JVM the attach API lists, plus the given pids when they can be attached.
     */
    JvmOnMonitoredVm[] getAllVirtualMachines(int[] extraVmIds);
}
