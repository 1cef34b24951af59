/*
 * Receives KPI descriptions so that factories can register curves through it.
 */
package net.obnevex.jvmon.kpi;

public interface KpiConfigManager {

    public void add(KpiDesc info);

}
