package net.obnevex.jvmon.util;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NOptional;

/**
 * Durations written in the config.
 */
public final class JvmOnDateUtils {

    private static final Pattern PART = Pattern.compile("([0-9]+(?:[.][0-9]+)?)\\s*([a-zA-Z]*)");

    private JvmOnDateUtils() {
    }

    /**
     * Milliseconds of a duration such as "500ms", "5s", "1m", "2h", "1d", "1h30m" or "1.5s"; a bare
     * number is read in defaultUnit ("100" with SECONDS is 100000). A leading '-' negates the
     * value. Blank text gives an empty result and text that does not read as a duration an error
     * result.
     */
    public static NOptional<Long> parseMillis(String duration, TimeUnit defaultUnit) {
        if (duration == null || duration.trim().isEmpty()) {
            return NOptional.ofNamedEmpty("duration");
        }
        String s = duration.trim();
        boolean negative = false;
        if (s.startsWith("-")) {
            negative = true;
            s = s.substring(1).trim();
        }
        Matcher m = PART.matcher(s);
        int pos = 0;
        double total = 0;
        boolean any = false;
        while (pos < s.length()) {
            if (!m.find(pos) || m.start() != pos) {
                return NOptional.ofError(NMsg.ofC("invalid duration '%s'", duration));
            }
            double unitMillis = unitMillis(m.group(2), defaultUnit);
            if (unitMillis < 0) {
                return NOptional.ofError(NMsg.ofC("invalid duration unit '%s' in '%s'", m.group(2), duration));
            }
            total += Double.parseDouble(m.group(1)) * unitMillis;
            any = true;
            pos = m.end();
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }
        if (!any) {
            return NOptional.ofError(NMsg.ofC("invalid duration '%s'", duration));
        }
        long millis = Math.round(total);
        return NOptional.of(negative ? -millis : millis);
    }

    /**
     * Milliseconds in one unit, or -1 for an unknown unit.
     */
    private static double unitMillis(String unit, TimeUnit defaultUnit) {
        switch (unit.toLowerCase()) {
            case "":
                return (defaultUnit == null ? TimeUnit.MILLISECONDS : defaultUnit).toNanos(1) / 1_000_000.0;
            case "ns":
                return 1 / 1_000_000.0;
            case "us":
                return 1 / 1000.0;
            case "ms":
            case "millis":
                return 1;
            case "s":
            case "sec":
            case "secs":
            case "second":
            case "seconds":
                return 1000;
            case "m":
            case "mn":
            case "min":
            case "mins":
            case "minute":
            case "minutes":
                return 60_000;
            case "h":
            case "hour":
            case "hours":
                return 3_600_000;
            case "d":
            case "day":
            case "days":
                return 86_400_000;
            case "w":
            case "week":
            case "weeks":
                return 7 * 86_400_000.0;
            default:
                return -1;
        }
    }
}
