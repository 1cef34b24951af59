package net.obnevex.jvmon.api.util;

import net.obnevex.nuts.util.NBlankable;

/**
 * Severity constants and normalization.
 * The canonical, lowercase values are {@code info}, {@code warning},
 * {@code critical}; common synonyms are accepted
 * (see {@link #normalize(String)}).
 */
public final class Severity {

    public static final String INFO = "info";
    public static final String WARNING = "warning";
    public static final String CRITICAL = "critical";

    private Severity() {
    }

    /**
     * Maps any known severity vocabulary to one of the canonical values.
     * Unknown or blank input normalizes to {@link #WARNING}.
     */
    public static String normalize(String value) {
        // Blank input and any unrecognized word both become WARNING, so a misspelled level does
        // not fail.
        if (NBlankable.isBlank(value)) {
            return WARNING;
        }
        // Trimmed and lowercased first, so " FATAL " maps to critical.
        String v = value.trim().toLowerCase();
        switch (v) {
            // info-level synonyms
            case "info":
            case "debug":
            case "notice":
                return INFO;
            // warning-level synonyms
            case "warn":
            case "warning":
            case "major":
                return WARNING;
            // critical-level synonyms
            case "error":
            case "critical":
            case "crit":
            case "fatal":
                return CRITICAL;
            default:
                return WARNING;
        }
    }

    /** Higher rank = more severe. */
    public static int rank(String value) {
        // Ranks the normalized value, so "fatal" ranks 3 and unknown words rank 2 like warning.
        // normalize returns only the three constants, so default is never reached.
        switch (normalize(value)) {
            case CRITICAL:
                return 3;
            case WARNING:
                return 2;
            case INFO:
            default:
                return 1;
        }
    }

    /** Returns the most severe of two severities. */
    public static String max(String a, String b) {
        // Ties keep a, and the result is always canonical: max("warn", "major") gives "warning".
        return rank(a) >= rank(b) ? normalize(a) : normalize(b);
    }
}
