/*
 * Claims Integer or Long values that sit at memory-related or disk-space paths, and turns each one
 * into a map holding the raw number ("ivalue") and a human-readable byte size ("hvalue"). Matches
 * are case-insensitive and return level 1 with no hint.
 */
package net.obnevex.jvmon.commands.dump.connectors.formatters;

import java.util.HashMap;
import java.util.Map;

import net.obnevex.common.util.BytesSizeFormat;
import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.AcceptanceLevel;
import net.obnevex.jvmon.api.visitor.NamePathValueConverter;

public class HumainMemoryNamePathValueConverter implements NamePathValueConverter {
    public static final NamePathValueConverter INSTANCE=new HumainMemoryNamePathValueConverter();

    @Override
    public AcceptanceLevel accept(NamePath path, Object value) {
        String r = path.toString().toLowerCase();
        // Matches "memory" anywhere in the path, so a path such as "...HeapMemoryUsage.used"
        // qualifies.
        if (r.toLowerCase().contains("memory") && (value instanceof Integer || value instanceof Long)) {
            return new AcceptanceLevel(1);
        }
        // Disk paths need both a ".diskinfo." segment and one of the three space suffixes checked
        // below.
        if (r.contains(".diskinfo.") && (value instanceof Integer || value instanceof Long)){
            if(r.endsWith(".unallocatedspace") ){
                return new AcceptanceLevel(1);
            }
            if(r.endsWith(".usablespace") ){
                return new AcceptanceLevel(1);
            }
            if(r.endsWith(".totalspace") ){
                return new AcceptanceLevel(1);
            }
        }
        return AcceptanceLevel.NON_ACCEPTABLE;
    }

    @Override
    public Object convert(NamePath path, Object value, AcceptanceLevel level) {
        Map<String, Object> m=new HashMap<>();
        m.put("ivalue",value);
        BytesSizeFormat ff=new BytesSizeFormat();
        // The cast holds because accept admits only Integer and Long. Negative sizes become
        // "Unknown" instead of a formatted size.
        long bytes = ((Number) value).longValue();
        m.put("hvalue",
                bytes<0?"Unknown":(ff.format(bytes))
                );
        return m;
    }
}
