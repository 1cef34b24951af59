/*
 * Lists local JVMs for the monitoring API by delegating to LocalJvmOnMonitoredVm17, which also
 * tries the given extra pids, and returns the map's values as an array in no fixed order.
 */
package net.obnevex.jvmon.impl.java17;

import java.util.Map;

import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVmFactory;

public class Java17JvmOnMonitoredVmFactory implements JvmOnMonitoredVmFactory {

    @Override
    public JvmOnMonitoredVm[] getAllVirtualMachines(int[] extraVmIds) {
        Map<Integer, JvmOnMonitoredVm> m = LocalJvmOnMonitoredVm17.getAllVirtualMachines(extraVmIds);
        return m.values().toArray(new JvmOnMonitoredVm[0]);
    }

}
