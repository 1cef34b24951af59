/*
 * Holds an ordered list of value converters and, for a given path and value, hands the value to
 * the converter that claims it with the highest acceptance level. addFilter and removeFilter edit
 * the list, and convert scans all of it on each call. If no converter accepts, the value comes
 * back unchanged.
 */
package net.obnevex.jvmon.commands.dump.connectors.formatters;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.jvmon.api.JvmOnConvertManager;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.AcceptanceLevel;
import net.obnevex.jvmon.api.visitor.NamePathValueConverter;

public class JvmOnConvertManagerImpl implements JvmOnConvertManager {

    private List<NamePathValueConverter> all = new ArrayList<NamePathValueConverter>();

    /**
     * Duplicates are allowed; removeFilter drops only the first equal entry.
     */
    public void addFilter(NamePathValueConverter c) {
        all.add(c);
    }

    public void removeFilter(NamePathValueConverter c) {
        all.remove(c);
    }

    @Override
    public Object convert(JvmOnParam path, Object value) {
        NamePathValueConverter c = null;
        AcceptanceLevel cVal = null;
        for (NamePathValueConverter f : all) {
            AcceptanceLevel accept = f.accept(path, value);
            // A negative level means refusal, and replacing the current pick needs a strictly
            // greater level, so on a tie the earlier-added converter wins, e.g. two level-1
            // matches go to the first one.
            if (accept.getLevel() >= 0 && (cVal == null || accept.getLevel() > cVal.getLevel())) {
                cVal = accept;
                c = f;
            }
        }
        if (c != null) {
            return c.convert(path, value,cVal);
        }
        return value;
    }
}
