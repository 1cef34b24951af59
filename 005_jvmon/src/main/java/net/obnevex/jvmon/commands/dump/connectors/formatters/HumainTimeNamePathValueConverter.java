/*
 * Claims Long values at time-related paths and returns a level whose hint tells convert how to
 * render them. convert always returns a map with the raw value under "ivalue" and the rendered
 * text under "hvalue". Specific suffixes are checked before the generic "time" fallback.
 */
package net.obnevex.jvmon.commands.dump.connectors.formatters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.AcceptanceLevel;
import net.obnevex.jvmon.api.visitor.NamePathValueConverter;
import net.obnevex.nuts.time.NDuration;

/**
 * The hint in the returned level picks the rendering in convert. Hint 2 renders a date from epoch
 * millis. Hint 4 renders an NDuration from nanos. Hint 3, and any other hint, render an NDuration
 * in millis. Negative values print as
 * "Unknown".
 */
public class HumainTimeNamePathValueConverter implements NamePathValueConverter {
    public static final NamePathValueConverter INSTANCE=new HumainTimeNamePathValueConverter();

    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    @Override
    public AcceptanceLevel accept(NamePath path, Object value) {
        String r = path.toString().toLowerCase();
        // Only Long qualifies here, so an Integer at a time path is left unconverted.
        if (!(value instanceof Long)) {
            return AcceptanceLevel.NON_ACCEPTABLE;
        }
        // r is lower case, so suffixes are compared in lower case too
        if (r.endsWith("\"java.lang:type=runtime\".starttime")) {
            // Start time is rendered as a date (hint 2). Uptime and the GC and collection times
            // that follow are rendered as millisecond durations (hint 3).
            return new AcceptanceLevel(1, 2);
        }
        if (r.endsWith("\"java.lang:type=runtime\".uptime")) {
            return new AcceptanceLevel(1, 3);
        }
        if (r.endsWith(".lastgcinfo.starttime")) {
            return new AcceptanceLevel(1,3);
        }
        if (r.endsWith(".lastgcinfo.endtime")) {
            return new AcceptanceLevel(1,3);
        }
        if (r.endsWith(".collectiontime")) {
            return new AcceptanceLevel(1,3);
        }
        // These values are reported in nanoseconds, so convert renders hint 4 as a duration from
        // nanos.
        if (r.endsWith("\"java.lang:type=threading\".currentthreadcputime")) {
            return new AcceptanceLevel(1, 4);
        }
        if (r.endsWith("\"java.lang:type=threading\".currentthreadusertime")) {
            return new AcceptanceLevel(1, 4);
        }
        // Fallback with the default hint, which convert renders like hint 3. It must stay after
        // the specific checks, because every path they match also contains "time" and would
        // otherwise lose its hint.
        if (r.toLowerCase().contains("time") && value instanceof Long) {
            return new AcceptanceLevel(1);
        }

        return AcceptanceLevel.NON_ACCEPTABLE;
    }

    @Override
    public Object convert(NamePath path, Object value, AcceptanceLevel level) {
        if (level.getHint() == 2) {
            Map<String, Object> m = new HashMap<>();
            m.put("ivalue", value);
            // SimpleDateFormat renders in the JVM's default time zone.
            long time = ((Number) value).longValue();
            m.put("hvalue",
                    time < 0 ? "Unknown" :(SIMPLE_DATE_FORMAT.format(new Date(time)))
            );
            return m;
        } else if (level.getHint() == 3) {
            Map<String, Object> m = new HashMap<>();
            m.put("ivalue", value);
            long time = ((Number) value).longValue();
            m.put("hvalue",
                    time < 0 ? "Unknown" :NDuration.ofMillis(time).toString()
            );
            return m;
        } else if (level.getHint() == 4) {
            Map<String, Object> m = new HashMap<>();
            m.put("ivalue", value);
            long time = ((Number) value).longValue();
            m.put("hvalue",
                    time < 0 ? "Unknown" :NDuration.ofMillis(time / 1000000L).toString()
            );
            return m;
        }else {
            Map<String, Object> m = new HashMap<>();
            m.put("ivalue", value);
            long time = ((Number) value).longValue();
            m.put("hvalue",
                    time < 0 ? "Unknown" :(NDuration.ofMillis(time).toString())
            );
            return m;
        }
    }
}
