/*
 * Recognises time-related Long values by their lower-cased path and rewrites each as a map of the
 * raw value ("ivalue") and readable text ("hvalue"). accept chooses the text format by putting a
 * hint in its AcceptanceLevel: 2 for the runtime start timestamp, 3 for millisecond durations such
 * as uptime and GC timings, 4 for thread CPU and user times, and none for any other path
 * containing "time". convert then branches on that hint, so both methods must agree on what each
 * hint number means. Every match is level 1, and a negative value always prints "Unknown".
 */
package net.obnevex.jvmon.commands.dump.connectors.formatters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.AcceptanceLevel;
import net.obnevex.jvmon.api.visitor.NamePathValueConverter;
import net.obnevex.nuts.time.NDuration;

public class HumainTimeNamePathValueConverter implements NamePathValueConverter {

    public static final NamePathValueConverter INSTANCE = new HumainTimeNamePathValueConverter();
    /**
     * SimpleDateFormat keeps mutable state and this one is shared by every call through the
     * singleton, so convert locks on it while formatting.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    public AcceptanceLevel accept(JvmOnParam path, Object value) {
        // r is lower-cased, so every literal it is compared with must be lower case too
        String r = path.toString().toLowerCase();
        // Only Long qualifies, unlike the memory converter, which also takes Integer; an Integer
        // time value is refused here.
        if (!(value instanceof Long)) {
            return AcceptanceLevel.NON_ACCEPTABLE;
        }
        // Like the tests below, this passes for any path ending in the literal, so a prefixed
        // runtime path still gets the date format.
        if (r.endsWith("java.lang(type:\"runtime\").starttime")) {
            return new AcceptanceLevel(1, 2);
        }

        if (r.endsWith("java.lang(type:\"runtime\").uptime")) {
            return new AcceptanceLevel(1, 3);
        }

        // GC start and end times get hint 3, so they print as durations rather than as dates.
        if (r.endsWith(".lastgcinfo.starttime")) {
            return new AcceptanceLevel(1, 3);
        }

        if (r.endsWith(".lastgcinfo.endtime")) {
            return new AcceptanceLevel(1, 3);
        }

        if (r.endsWith(".collectiontime")) {
            return new AcceptanceLevel(1, 3);
        }

        if (r.endsWith("java.lang(type:\"threading\").currentthreadcputime")) {
            // Hint 4 is a nanosecond duration, scaled to milliseconds in convert.
            return new AcceptanceLevel(1, 4);
        }

        if (r.endsWith("java.lang(type:\"threading\").currentthreadusertime")) {
            return new AcceptanceLevel(1, 4);
        }

        // Fallback for any other path containing "time"; it must stay after the specific checks
        // above, because the checks run in order and it would otherwise catch those paths and drop
        // their hints.
        if (r.toLowerCase().contains("time") && value instanceof Long) {
            return new AcceptanceLevel(1);
        }
        return AcceptanceLevel.NON_ACCEPTABLE;
    }

    @Override
    public Object convert(JvmOnParam path, Object value, AcceptanceLevel level) {
        // Hint 2 reads the value as epoch milliseconds and prints a date-time in the default time
        // zone, e.g. 0 gives 1970-01-01 00:00:00.000 under UTC.
        if (level.getHint() == 2) {
            Map<String, Object> m = new HashMap<>();
            m.put("ivalue", value);
            long time = ((Number) value).longValue();
            synchronized (SIMPLE_DATE_FORMAT) {
                m.put("hvalue", time < 0 ? "Unknown" : SIMPLE_DATE_FORMAT.format(new Date(time)));
            }
            return m;
        }
        // Hint 3 reads the value as milliseconds and lets NDuration render it.
        if (level.getHint() == 3) {
            Map<String, Object> m = new HashMap<>();
            m.put("ivalue", value);
            long time = ((Number) value).longValue();
            m.put("hvalue", time < 0 ? "Unknown" : NDuration.ofMillis(time).toString());
            return m;
        }
        if (level.getHint() == 4) {
            Map<String, Object> m = new HashMap<>();
            m.put("ivalue", value);
            long time = ((Number) value).longValue();
            // Integer division truncates, e.g. 2_500_000 ns becomes 2 ms, and anything below
            // 1_000_000 becomes 0.
            m.put("hvalue", time < 0 ? "Unknown" : NDuration.ofMillis(time / 1_000_000L).toString());
            return m;
        }
        // Any hint other than 2, 3 or 4 is formatted as a millisecond duration.
        Map<String, Object> m = new HashMap<>();
        m.put("ivalue", value);
        long time = ((Number) value).longValue();
        m.put("hvalue", time < 0 ? "Unknown" : NDuration.ofMillis(time).toString());
        return m;
    }
}
