/*
 * Callback run for one group per record, given the record date and the accumulated values.
 */
package net.obnevex.jvmon.kpi;

import java.util.Date;
import java.util.Map;

import net.obnevex.jvmon.api.event.JvmOnParam;

public interface KpiGroupDataVisitor {
    void process(KpiGroupData ldata, Date date, Map<JvmOnParam, Object> all);
}
