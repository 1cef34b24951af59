/*
 * Holds the KPIs of one plot group, keyed by each KpiData key.
 */
package net.obnevex.jvmon.kpi;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class KpiGroupData {

    private Map<String, KpiData> m = new HashMap<>();

    public Collection<KpiData> values() {
        return m.values();
    }

    public KpiData get(String key) {
        return m.get(key);
    }

    public int size() {
        return m.size();
    }

    public Set<String> keySet() {
        return m.keySet();
    }

    public boolean isEmpty() {
        return m.isEmpty();
    }

    /**
     * Replaces any entry with the same key; KpiConfigManagerImpl checks first, so it adds each key
     * only once.
     */
    public void add(KpiData d){
        m.put(d.getKey(),d);
    }
}
