package net.obnevex.jvmon.api.extension.source.jvm;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Registry of the {@link JvmOnMonitoredVmFactory} of the running JDK, loaded once with
 * ServiceLoader. The first provider that loads wins.
 */
public class MonitoredVmFactories {

    private static JvmOnMonitoredVmFactory factory;

    private MonitoredVmFactories() {
    }

    public static synchronized JvmOnMonitoredVmFactory get() {
        if (factory == null) {
            Iterator<JvmOnMonitoredVmFactory> it = ServiceLoader.load(JvmOnMonitoredVmFactory.class).iterator();
            while (factory == null && it.hasNext()) {
                try {
                    factory = it.next();
                } catch (Throwable e) {
                    // a provider bound to another JDK (e.g. without the attach API) is skipped
                }
            }
            if (factory == null) {
                throw new IllegalStateException("No " + JvmOnMonitoredVmFactory.class.getSimpleName() + " found for this JDK");
            }
        }
        return factory;
    }
}
