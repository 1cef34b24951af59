/*
 * Chooses, for each path and value, the registered converter that reports the highest acceptance
 * level, and applies it. If no converter accepts, the value is returned unchanged.
 */
package net.obnevex.jvmon.commands.dump.connectors.formatters;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.jvmon.api.JvmOnConvertManager;
import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.AcceptanceLevel;
import net.obnevex.jvmon.api.visitor.NamePathValueConverter;

public class JvmOnConvertManagerImpl implements JvmOnConvertManager {

    private List<NamePathValueConverter> all = new ArrayList<>();

    public JvmOnConvertManagerImpl() {
    }

    /**
     * Registration order matters because ties go to the earlier converter. The list allows
     * duplicates, and List.remove drops only the first equal entry.
     */
    public void addFilter(NamePathValueConverter c) {
        all.add(c);
    }

    public void removeFilter(NamePathValueConverter c) {
        all.remove(c);
    }

    @Override
    public Object convert(NamePath path, Object value) {
        NamePathValueConverter c = null;
        AcceptanceLevel cVal = null;
        for (NamePathValueConverter f : all) {
            AcceptanceLevel accept = f.accept(path, value);
            // Levels below zero mean the converter rejects the value.
            if (accept.getLevel() >= 0) {
                // The strict ">" keeps the first converter among equals. For example, if two
                // converters both report level 1, the one added first wins.
                if (cVal == null || accept.getLevel() > cVal.getLevel()) {
                    cVal = accept;
                    c = f;
                }
            }
        }
        if (c != null) {
            return c.convert(path, value, cVal);
        }
        return value;
    }
}
