/*
 * Adds copies of Oracle UCP pool metrics under a key built from each pool's reported name. When a
 * key is a pool manager's poolName entry, the pool name is read from the tracker and used to build
 * a byName key. Seven attributes read from the original pool path are then mapped onto that key.
 * Any other key returns null, so nothing is added.
 */
package net.obnevex.jvmon.commands.dump.extensions.processor;

import java.util.HashMap;
import java.util.Map;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.ValuesTracker;

public class OraclePoolJvmOnResultPostProcessorAdapter extends JvmOnResultPostProcessorAdapter {

    @Override
    public Map<NamePath, Object> getExtraEntriesByKey(NamePath key, Object v, ValuesTracker tracker) {
        String k = key.toString();
        String prefix = "\"oracle.ucp.admin.UniversalConnectionPoolMBean:name=UniversalConnectionPoolManager-";
        String suffix = "\".poolName";
        if (k.startsWith(prefix) && k.endsWith(suffix)) {
            // The cast needs the tracked name to be a String, or a ClassCastException is thrown.
            String poolName = (String) tracker.getNewValue(NamePath.parse(k));
            // For a pool name P, the new key is the manager prefix followed by byName-P and a
            // closing quote, so a null name produces byName-null.
            NamePath newKey = NamePath.parse("\"oracle.ucp.admin.UniversalConnectionPoolMBean:name=UniversalConnectionPoolManager-byName-" + poolName + "\"");
            // keeps the closing quote of the pool path
            NamePath p = NamePath.parse(k.substring(0, k.length() - ".poolName".length()));
            Map<NamePath, Object> extra = new HashMap<>();
            // Each value is the tracker's new value at the matching attribute under the original
            // pool path.
            extra.put(newKey.resolve("maxPoolSize"), tracker.getNewValue(p.resolve("maxPoolSize")));
            extra.put(newKey.resolve("availableConnectionsCount"), tracker.getNewValue(p.resolve("availableConnectionsCount")));
            extra.put(newKey.resolve("connectionHarvestMaxCount"), tracker.getNewValue(p.resolve("connectionHarvestMaxCount")));
            extra.put(newKey.resolve("borrowedConnectionsCount"), tracker.getNewValue(p.resolve("borrowedConnectionsCount")));
            extra.put(newKey.resolve("minPoolSize"), tracker.getNewValue(p.resolve("minPoolSize")));
            extra.put(newKey.resolve("maxPoolSize"), tracker.getNewValue(p.resolve("maxPoolSize")));
            extra.put(newKey.resolve("initialPoolSize"), tracker.getNewValue(p.resolve("initialPoolSize")));
            return extra;
        }
        return null;
    }
}
