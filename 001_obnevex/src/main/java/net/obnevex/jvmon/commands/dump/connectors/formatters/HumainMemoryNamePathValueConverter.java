/*
 * Recognises byte counts by their lower-cased path and rewrites each as a map holding the raw
 * value under "ivalue" and readable size text under "hvalue". accept answers level 1 only for
 * Integer or Long values whose path mentions memory or names a disk-info space field, and
 * NON_ACCEPTABLE otherwise. convert casts the value to Number, so it relies on a prior accept
 * match.
 */
package net.obnevex.jvmon.commands.dump.connectors.formatters;

import java.util.HashMap;
import java.util.Map;

import net.obnevex.common.util.BytesSizeFormat;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.AcceptanceLevel;
import net.obnevex.jvmon.api.visitor.NamePathValueConverter;

public class HumainMemoryNamePathValueConverter implements NamePathValueConverter {

    public static final NamePathValueConverter INSTANCE = new HumainMemoryNamePathValueConverter();

    @Override
    public AcceptanceLevel accept(JvmOnParam path, Object value) {
        String r = path.toString().toLowerCase();
        if (r.toLowerCase().contains("memory") && (value instanceof Integer || value instanceof Long)) {
            return new AcceptanceLevel(1);
        }
        // Disk-info paths qualify only for the three space totals, e.g. a.diskinfo.totalspace;
        // other disk-info fields fall through and are refused.
        if (r.contains(".diskinfo.") && (value instanceof Integer || value instanceof Long)) {
            if(r.endsWith(".unallocatedspace")
                    || r.endsWith(".usablespace")
                    || r.endsWith(".totalspace")){
                return new AcceptanceLevel(1);
            }
        }
        return AcceptanceLevel.NON_ACCEPTABLE;
    }

    @Override
    public Object convert(JvmOnParam path, Object value,AcceptanceLevel level) {
        Map<String,Object> m=new HashMap<>();
        m.put("ivalue",value);
        BytesSizeFormat ff=new BytesSizeFormat();
        long bytes = ((Number) value).longValue();
        // Negative counts, e.g. -1, print "Unknown" instead of going through the formatter, which
        // is built anew on each call.
        m.put("hvalue",bytes<0?"Unknown":ff.format(bytes));
        return m;
    }
}
