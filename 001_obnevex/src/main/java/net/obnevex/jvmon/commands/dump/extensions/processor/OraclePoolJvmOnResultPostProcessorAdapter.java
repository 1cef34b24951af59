/*
 * Looks for tracker keys that name a pool bean's poolName attribute under the manager prefix. For
 * those keys it copies that bean's size and connection-count attributes into a new map, keyed
 * under a second bean name that embeds the pool's name. Any other key yields null.
 */
package net.obnevex.jvmon.commands.dump.extensions.processor;

import java.util.HashMap;
import java.util.Map;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ValuesTracker;

public class OraclePoolJvmOnResultPostProcessorAdapter extends JvmOnResultPostProcessorAdapter {

    @Override
    public Map<JvmOnParam, Object> getExtraEntriesByKey(JvmOnParam key, Object v, ValuesTracker tracker) {
        String k = key.toString();
        String prefix = "\"oracle.ucp.admin.UniversalConnectionPoolMBean:name=UniversalConnectionPoolManager-";
        String suffix = "\".poolName";
        if (k.startsWith(prefix)) {
            if (k.endsWith(suffix)) {
                // The poolName value is cast to String, so the new key's text depends on the value
                // the tracker holds for this exact key.
                String poolName = (String) tracker.getNewValue(JvmOnParam.parse(k));
                // The new key ends in a closing quote, so resolve appends each attribute name
                // after the quoted bean name, just as it does for p.
                JvmOnParam newKey = JvmOnParam.parse("\"oracle.ucp.admin.UniversalConnectionPoolMBean:name=UniversalConnectionPoolManager-byName-" + poolName + "\"");
                // strip only ".poolName", keeping the closing quote of the bean name
                JvmOnParam p = JvmOnParam.parse(k.substring(0, k.length() - ".poolName".length()));
                // Worked example: for k ending in "-1\".poolName", p is the text up to "-1\"", and
                // p.resolve("maxPoolSize") reads that bean's maxPoolSize from the tracker.
                Map<JvmOnParam, Object> extra = new HashMap<>();
                extra.put(newKey.resolve("maxPoolSize"), tracker.getNewValue(p.resolve("maxPoolSize")));
                extra.put(newKey.resolve("availableConnectionsCount"), tracker.getNewValue(p.resolve("availableConnectionsCount")));
                extra.put(newKey.resolve("connectionHarvestMaxCount"), tracker.getNewValue(p.resolve("connectionHarvestMaxCount")));
                extra.put(newKey.resolve("borrowedConnectionsCount"), tracker.getNewValue(p.resolve("borrowedConnectionsCount")));
                extra.put(newKey.resolve("minPoolSize"), tracker.getNewValue(p.resolve("minPoolSize")));
                extra.put(newKey.resolve("maxPoolSize"), tracker.getNewValue(p.resolve("maxPoolSize")));
                extra.put(newKey.resolve("initialPoolSize"), tracker.getNewValue(p.resolve("initialPoolSize")));
                return extra;
            }
        }
        // Keys that lack the prefix or the suffix get null, meaning no extra entries.
        return null;
    }

}
