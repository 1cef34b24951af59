/*
 * Callback that receives each KPI group together with a record's date and the accumulated
 * readings.
 */
package net.obnevex.jvmon.kpi;

import java.util.Date;
import java.util.Map;

import net.obnevex.jvmon.api.event.NamePath;

public interface KpiGroupDataVisitor {
    void process(KpiGroupData pkm, Date date, Map<NamePath, Object> all);
}
