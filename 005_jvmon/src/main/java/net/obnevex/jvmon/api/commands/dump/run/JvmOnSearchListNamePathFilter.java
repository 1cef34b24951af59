/*
 * Accepts a parameter path when its text form contains any of the given search terms, ignoring
 * case. With no terms it accepts every path.
 */
package net.obnevex.jvmon.api.commands.dump.run;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.visitor.NamePathFilter;

public class JvmOnSearchListNamePathFilter implements NamePathFilter {

    private final List<String> searchItems = new ArrayList<>();

    public JvmOnSearchListNamePathFilter(String... searchItems) {
        if (searchItems != null) {
            for (String searchItem : searchItems) {
                // Null terms are dropped, so passing only nulls leaves the list empty and the
                // filter accepts everything.
                if (searchItem != null) {
                    this.searchItems.add(searchItem);
                }
            }
        }
    }

    @Override
    public boolean accept(JvmOnParam obj) {
        if (searchItems.isEmpty()) {
            return true;
        }
        String p = obj.toString();
        for (String searchItem : searchItems) {
            // Case-insensitive substring test: if the path text is "Heap.Used", the term "heap"
            // matches.
            if (p.toLowerCase().contains(searchItem.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
