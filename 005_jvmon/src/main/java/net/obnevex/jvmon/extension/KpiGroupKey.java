package net.obnevex.jvmon.extension;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Group of a parsed log row: the values of its group variables, in the configured order. Rows with
 * the same values share one key.
 */
public class KpiGroupKey {

    /**
     * Group variable name to its value in the row (null when the row has none).
     */
    final Map<String, String> u = new LinkedHashMap<>();

    public KpiGroupKey(JvmOnSourceLogFile.Row row, String[] groupVarNames) {
        if (groupVarNames != null) {
            for (String n : groupVarNames) {
                u.put(n, row.info == null ? null : row.info.get(n));
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof KpiGroupKey && u.equals(((KpiGroupKey) o).u));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(u);
    }

    @Override
    public String toString() {
        return u.toString();
    }
}
