package net.obnevex.jvmon.util;

/**
 * Small string helpers of the notifiers.
 */
public final class XUtils {

    private XUtils() {
    }

    /**
     * The trimmed text, or null when it is null or blank.
     */
    public static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * The first of the two values that is not blank, trimmed; null when both are blank.
     */
    public static String firstTrimmedNonBlank(String a, String b) {
        String s = trimToNull(a);
        return s != null ? s : trimToNull(b);
    }

    public static String toStringOrNull(Integer value) {
        return value == null ? null : value.toString();
    }
}
