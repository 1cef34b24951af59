/*
 * Builds KPIs from monitored data. Factories register static KPIs when they are added, and each
 * record then goes through delta computation, dynamic registration and one visitor call per group.
 * The shared KpiConfigManagerImpl holds all groups. A context map carries previous raw values and
 * line indexes between records, so records must be fed in order.
 */
package net.obnevex.jvmon.kpi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.io.JmxMonitoredDataReader;
import net.obnevex.jvmon.api.util.JmxMonitoredData;
import net.obnevex.jvmon.kpi.factories.ConnectionPoolFactory;
import net.obnevex.jvmon.kpi.factories.JbossKpiFactory;
import net.obnevex.jvmon.kpi.factories.SdkKpiFactory;
import net.obnevex.jvmon.kpi.factories.TomcatKpiFactory;
import net.obnevex.jvmon.kpi.factories.special.OoredooKpiFactory;
import net.obnevex.jvmon.kpi.factories.special.TuntelKpiFactory;

public class KpiGroupDataLoader {

    private List<KpiFactory> factories = new ArrayList<>();
    /**
     * Initialized before the constructor body runs, so the factories added there can register into
     * it.
     */
    private KpiConfigManagerImpl kpiConfigManagerImpl=new KpiConfigManagerImpl(this);

    public KpiGroupDataLoader() {
        addCurvesFactory(new SdkKpiFactory());
        addCurvesFactory(new TomcatKpiFactory());
        addCurvesFactory(new JbossKpiFactory());
        addCurvesFactory(new ConnectionPoolFactory());
        addCurvesFactory(new TuntelKpiFactory());
        addCurvesFactory(new OoredooKpiFactory());
    }

    public void addCurvesFactory(KpiFactory cf) {
        factories.add(cf);
        // Static KPIs are created as soon as a factory is added, before any data is read.
        cf.createStaticKpis(kpiConfigManagerImpl);
    }

    public void updateData(Map<JvmOnParam, Object> data1, Map<JvmOnParam, Object> context,long lineCount) {
        for (KpiGroupData pkm : kpiConfigManagerImpl.values()) {
            for (KpiData pData : pkm.values()) {
                if (pData.isDelta()) {
                    String key = pData.getBaseKey();
                    JvmOnParam pkey = JvmOnParam.parse(key);
                    String delta = pData.getKey();
                    String lastRequestNonNullIndex = key + ".lastNonNullIndex";
                    Object n = data1.get(pkey);
                    Object o = context.get(pkey);
                    Long lnni = (Long) context.get(JvmOnParam.parse(lastRequestNonNullIndex));
                    // Values are read as long, and a missing or negative value counts as absent.
                    long io = o == null ? -1 : ((Number) o).longValue();
                    long in = n == null ? -1 : ((Number) n).longValue();
                    if (in >= 0) {
                        if (io >= 0) {
                            long dd = in - io;
                            if (lnni != null) {
                                // spread the increase over the lines since the last non-zero value
                                if (dd > 2) {
                                    dd = dd / (lineCount - lnni);
                                }
                            }
                            data1.put(JvmOnParam.parse(delta), dd);
                        } else {
                            // This is the first value seen for the key, so there is no difference
                            // yet and 0 is written.
                            data1.put(JvmOnParam.parse(delta), 0);
                        }
                        context.put(pkey, in);
                        if (in > 0) {
                            context.put(JvmOnParam.parse(lastRequestNonNullIndex), lineCount);
                        }
                    } else {
                        // A missing or negative current value writes 0 and leaves the stored
                        // previous value unchanged.
                        data1.put(JvmOnParam.parse(delta), 0);
                    }
                }
            }
        }
    }

    public void registerDynamic(Map<JvmOnParam, Object> data1) {
        // Every factory updates the record before any of them registers KPIs from it, and each
        // entry is then offered to every factory.
        for (KpiFactory factory : factories) {
            factory.updateData(data1);
        }
        for (KpiFactory factory : factories) {
            factory.createKpisFor(data1, kpiConfigManagerImpl);
        }
        for (JvmOnParam o : data1.keySet()) {
            registerDynamic(o, data1.get(o));
        }
    }

    public void registerDynamic(JvmOnParam o, Object value) {
        for (KpiFactory factory : factories) {
            factory.createKpisFor(o, value, kpiConfigManagerImpl);
        }
    }

    public void load(JmxMonitoredDataReader r, KpiGroupDataVisitor dataVisitor) throws IOException {
        JmxMonitoredData d = null;
        HashMap<JvmOnParam, Object> all = new HashMap<>();
        int lineCount = 0;
        Map<JvmOnParam, Object> context = new HashMap<>();
        try {
            while ((d = r.next()) != null) {

                // A 1-based line number, used as the index for delta averaging.
                lineCount++;
                Date date = d.getDate();
                Map<JvmOnParam, Object> data1 = d.getData();
                // Deltas are computed before registration, so a KPI first registered on this
                // record only gets delta processing from the next record on.
                updateData(data1, context,lineCount);
                registerDynamic(data1);
                // all builds up across records, so a key missing from a later record keeps its
                // last value when visitors read it.
                all.putAll(data1);
                for(KpiGroupData ldata :kpiConfigManagerImpl.values()){
                    dataVisitor.process(ldata,date,all);
                }
            }
        } finally {
            // The reader is closed even when reading or a visitor throws.
            r.close();
        }
    }

    /**
     * Processes a single snapshot: registers KPIs and visits each group, with no delta
     * computation.
     */
    public void load(Map<JvmOnParam, Object> data1, Date date, int maxSize, KpiGroupDataVisitor dataVisitor) {
        HashMap<JvmOnParam, Object> all = new HashMap<>();
        int lineCount = 0;
        lineCount++;
        registerDynamic(data1);
        all.putAll(data1);
        for(KpiGroupData ldata :kpiConfigManagerImpl.values()){
            dataVisitor.process(ldata,date,all);
        }
    }
}
