/*
 * Carries the settings shared by every source configuration. clone makes a field copy with its own
 * extra map. revalidate fills a null enabled, test and extra with true, false and an empty map,
 * and leaves id and timeout as they were set.
 */
package net.obnevex.jvmon.api.extension.source;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class JvmOnSourceConfig implements Cloneable {

    public String id;
    public Boolean enabled;
    public Boolean test = false;
    public String timeout;
    public Map<String,Object> extra;

    @Override
    public JvmOnSourceConfig clone() {
        JvmOnSourceConfig c = null;
        try {
            c = (JvmOnSourceConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        // Object.clone copies fields shallowly, so without a new map the copy and the original
        // would share one extra map; the map's values stay shared.
        if (c.extra != null) {
            c.extra = new LinkedHashMap<>(c.extra);
        }
        return c;
    }

    public JvmOnSourceConfig copy() {
        return clone();
    }

    public void revalidate() {
        if (enabled == null) {
            enabled = true;
        }
        if (test == null) {
            test = false;
        }
        if (extra == null) {
            extra = new LinkedHashMap<>();
        }
    }
}
