package net.obnevex.jvmon.kpi;

import java.util.Map;
import java.util.stream.Collectors;

import net.obnevex.jvmon.api.event.JvmOnParam;

/**
 * Every method is a no-op by default. The loader ignores the result of updateData.
 */
public interface KpiFactory {

    default void createStaticKpis(KpiConfigManager curves) {
    }

    default void createKpisFor(Map<JvmOnParam, Object> data, KpiConfigManager curves) {
    }

    default void createKpisFor(JvmOnParam o, Object value, KpiConfigManager curves) {
    }

    default boolean updateData(Map<JvmOnParam, Object> data1) {
        return false;
    }

    /**
     * The key in the form that the factories' patterns are written for: the ObjectName quoted with
     * its keys in order, then the other segments and their index bare, as in
     * "java.lang:type=Threading".operations.dumpAllThreads[0].threadId.
     */
    static String keyOf(JvmOnParam param) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < param.length(); i++) {
            JvmOnParam.Item item = param.get(i);
            sb.append(i > 0 ? "." : "").append(item.getDomain());
            if (!item.getVars().isEmpty() && sb.charAt(0) != '"') {
                sb.insert(0, '"').append(':').append(item.getVars().entrySet().stream()
                        .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(","))).append('"');
            }
            if (item.getSuffix() != null) {
                sb.append('[').append(item.getSuffix()).append(']');
            }
        }
        return sb.toString();
    }
}
