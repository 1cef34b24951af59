package net.obnevex.jvmon.util;

/**
 * Number tests and conversions of strings. Surrounding whitespace is ignored; null is never a
 * number.
 */
public final class JvmOnNumberUtils {

    private JvmOnNumberUtils() {
    }

    /**
     * The int value of s, or def when s is not an int.
     */
    public static int convertToInt(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    public static boolean isInt(String s) {
        if (s == null) {
            return false;
        }
        try {
            Integer.parseInt(s.trim());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static boolean isLong(String s) {
        if (s == null) {
            return false;
        }
        try {
            Long.parseLong(s.trim());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Any decimal number, e.g. "12", "-1.5" or "1e3"; "NaN" and "Infinity" are not taken.
     */
    public static boolean isDouble(String s) {
        if (s == null) {
            return false;
        }
        try {
            double d = Double.parseDouble(s.trim());
            return !Double.isNaN(d) && !Double.isInfinite(d);
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
