package net.obnevex.jvmon.api.extension.source.jvm;

import net.obnevex.nuts.util.NOptional;

/**
 * Lists and finds monitored JVMs.
 */
public interface JvmOnJvmManager {

    JvmOnMonitoredVm[] findVms();

    /**
     * All JVMs, plus the given pids that the listing may miss.
     */
    JvmOnMonitoredVm[] findVms(int[] ids);

    /**
     * A pid, or a name expression matching exactly one JVM; several matches give an error.
     */
    NOptional<JvmOnMonitoredVm> findVm(String pattern);

    /**
     * The JVM with this pid, or else the first one whose name matches (name may be null).
     */
    NOptional<JvmOnMonitoredVm> findVm(int id, String name);
}
