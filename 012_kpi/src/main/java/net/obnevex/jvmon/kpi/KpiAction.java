/*
 * Marker type with no methods, held by a KPI description as its action.
 */
package net.obnevex.jvmon.kpi;

public interface KpiAction {

}
