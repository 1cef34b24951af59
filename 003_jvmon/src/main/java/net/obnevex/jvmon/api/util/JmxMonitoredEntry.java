package net.obnevex.jvmon.api.util;

import net.obnevex.jvmon.api.event.JvmOnParam;

/**
 * One value of a sample, ordered by the string form of its path.
 */
public class JmxMonitoredEntry implements Comparable<JmxMonitoredEntry> {
    private final JvmOnParam key;
    private final Object value;

    public JmxMonitoredEntry(JvmOnParam key, Object value) {
        this.key = key;
        this.value = value;
    }

    public JvmOnParam getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public int compareTo(JmxMonitoredEntry o) {
        return String.valueOf(key).compareTo(String.valueOf(o.key));
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
