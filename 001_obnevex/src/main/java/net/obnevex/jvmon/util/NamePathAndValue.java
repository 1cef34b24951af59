package net.obnevex.jvmon.util;

import net.obnevex.jvmon.api.event.JvmOnParam;

/**
 * A path found by a search, with its value.
 */
public class NamePathAndValue {
    private final JvmOnParam path;
    private final Object value;

    public NamePathAndValue(JvmOnParam path, Object value) {
        this.path = path;
        this.value = value;
    }

    public JvmOnParam getPath() {
        return path;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return path + "=" + value;
    }
}
