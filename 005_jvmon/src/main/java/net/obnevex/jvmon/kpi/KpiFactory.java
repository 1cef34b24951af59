/*
 * Optional hooks for registering KPI descriptions: once at setup, per batch of readings, per
 * single reading, and for adding derived readings; each hook does nothing by default.
 */
package net.obnevex.jvmon.kpi;

import java.util.Map;

import net.obnevex.jvmon.api.event.NamePath;

public interface KpiFactory {

    default void createStaticKpis(KpiConfigManager curves) {

    }

    default void createKpisFor(Map<NamePath, Object> data, KpiConfigManager curves) {

    }

    default void createKpisFor(NamePath o, Object value, KpiConfigManager curves) {

    }

    default boolean updateData(Map<NamePath, Object> data) {
        return false;
    }

}
