package net.obnevex.jvmon.kpi;

import java.util.Map;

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

}
