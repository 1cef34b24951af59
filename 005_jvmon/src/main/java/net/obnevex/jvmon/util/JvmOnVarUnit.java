package net.obnevex.jvmon.util;

import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NOptional;

/**
 * Unit of a condition variable; it picks the formatter used in messages (formatBytes,
 * formatDuration, formatFrequency, formatDistance).
 */
public enum JvmOnVarUnit {
    NONE,
    BYTES,
    DURATION,
    FREQUENCY,
    DISTANCE;

    /**
     * Reads a unit name, ignoring case, surrounding spaces, '-' and '_' ("bytes", "Duration"...).
     * Blank text gives an empty result, an unknown name an error result.
     */
    public static NOptional<JvmOnVarUnit> parse(String s) {
        if (s == null || s.trim().isEmpty()) {
            return NOptional.ofNamedEmpty("unit");
        }
        String n = s.trim().replace("-", "").replace("_", "").toUpperCase();
        for (JvmOnVarUnit u : values()) {
            if (u.name().equals(n)) {
                return NOptional.of(u);
            }
        }
        return NOptional.ofError(NMsg.ofC("invalid unit '%s'", s));
    }
}
