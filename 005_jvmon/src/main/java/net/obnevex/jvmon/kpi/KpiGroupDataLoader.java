/*
 * Drives KPI loading. Factories register KPI descriptions into a shared config manager. Each
 * monitored record then goes through the same steps: its delta values are filled in, the factories
 * may add derived readings and register KPIs for the keys they find, the record is merged into a
 * running map, and every KPI group is handed to a visitor. The previous readings that deltas need
 * are kept in a context map that lives only for one reader load.
 */
package net.obnevex.jvmon.kpi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.io.JmxMonitoredDataReader;
import net.obnevex.jvmon.api.util.JmxMonitoredData;
import net.obnevex.jvmon.kpi.factories.ConnectionPoolFactory;
import net.obnevex.jvmon.kpi.factories.JbossKpiFactory;
import net.obnevex.jvmon.kpi.factories.SdkKpiFactory;
import net.obnevex.jvmon.kpi.factories.TomcatKpiFactory;
import net.obnevex.jvmon.kpi.factories.special.OoredooKpiFactory;
import net.obnevex.jvmon.kpi.factories.special.TuntelKpiFactory;

public class KpiGroupDataLoader {

    /**
     * Every hook runs over this list in insertion order, so the constructor's order decides which
     * factory registers first.
     */
    private List<KpiFactory> factories = new ArrayList<KpiFactory>();

    private KpiConfigManagerImpl kpiConfigManagerImpl;

    public KpiGroupDataLoader() {
        // The config manager must exist before any factory is added, because addCurvesFactory
        // passes it straight to createStaticKpis.
        kpiConfigManagerImpl = new KpiConfigManagerImpl(this);
        addCurvesFactory(new SdkKpiFactory());
        addCurvesFactory(new TomcatKpiFactory());
        addCurvesFactory(new JbossKpiFactory());
        addCurvesFactory(new ConnectionPoolFactory());
        addCurvesFactory(new TuntelKpiFactory());
        addCurvesFactory(new OoredooKpiFactory());
    }

    public void addCurvesFactory(KpiFactory cf) {
        factories.add(cf);
        cf.createStaticKpis(kpiConfigManagerImpl);
    }

    /**
     * For each delta KPI in every group, it writes into data the change of the KPI's base reading
     * since the previous record. Context carries the previous reading and the record number of the
     * last positive reading from one call to the next.
     */
    public void updateData(Map<NamePath, Object> data, Map<NamePath, Object> context, long lineCount) {
        for (KpiGroupData pkm : kpiConfigManagerImpl.values()) {
            for (KpiData pData : pkm.values()) {
                if (pData.isDelta()) {
                    String key = pData.getBaseKey();
                    NamePath pkey = NamePath.parse(key);
                    String delta = pData.getKey();
                    String lastRequestNonNullIndex = key + ".lastNonNullIndex";
                    Object n = data.get(pkey);
                    Object o = context.get(pkey);
                    Long lnni = (Long) context.get(NamePath.parse(lastRequestNonNullIndex));
                    // Values are read as long. A missing value becomes -1, which marks "no
                    // reading".
                    long io = o == null ? -1 : ((Number) o).longValue();
                    long in = n == null ? -1 : ((Number) n).longValue();
                    if (in >= 0) {
                        if (io >= 0) {
                            long dd = in - io;
                            // A larger jump is spread over the records since the last positive
                            // reading. For example, previous 100, now 150, last positive on record
                            // 3 and current record 8 give 50 / (8 - 3) = 10. A jump of 2 or less
                            // is kept as it is.
                            if (lnni != null && dd > 2) {
                                dd = dd / (lineCount - lnni);
                            }
                            data.put(NamePath.parse(delta), dd);
                        } else {
                            // The first reading, which has no previous value, gives a delta of 0.
                            data.put(NamePath.parse(delta), 0);
                        }
                        // The current reading becomes the next record's previous reading even when
                        // it is 0, but the record number moves only on a positive reading.
                        context.put(pkey, in);
                        if (in > 0) {
                            context.put(NamePath.parse(lastRequestNonNullIndex), lineCount);
                        }
                    } else {
                        // A missing or negative reading gives 0 and leaves context unchanged, so
                        // the next delta is taken against the older value.
                        data.put(NamePath.parse(delta), 0);
                    }
                }
            }
        }
    }

    /**
     * Derived readings are added first so that both createKpisFor hooks see them. Each key,
     * derived ones included, is then offered to every factory. The results of updateData are
     * ignored.
     */
    public void registerDynamic(Map<NamePath, Object> data) {
        for (KpiFactory factory : factories) {
            factory.updateData(data);
        }
        for (KpiFactory factory : factories) {
            factory.createKpisFor(data, kpiConfigManagerImpl);
        }
        for (NamePath o : data.keySet()) {
            registerDynamic(o, data.get(o));
        }
    }

    public void registerDynamic(NamePath o, Object value) {
        for (KpiFactory factory : factories) {
            factory.createKpisFor(o, value, kpiConfigManagerImpl);
        }
    }

    /**
     * Records are numbered from 1. Deltas are computed before registration, so delta keys are part
     * of each batch. The map all keeps each key's latest value, so visitors also see keys missing
     * from the current record. The reader is closed even when reading fails.
     */
    public void load(JmxMonitoredDataReader reader, KpiGroupDataVisitor dataVisitor) throws IOException {
        JmxMonitoredData d = null;
        HashMap<NamePath, Object> all = new HashMap<NamePath, Object>();
        int lineCount = 0;
        Map<NamePath, Object> context = new HashMap<NamePath, Object>();
        try {
            while ((d = reader.next()) != null) {
                lineCount++;
                Date date = d.getDate();
                Map<NamePath, Object> data = d.getData();
                updateData(data, context, lineCount);
                registerDynamic(data);
                all.putAll(data);
                for (KpiGroupData ldata : kpiConfigManagerImpl.values()) {
                    dataVisitor.process(ldata, date, all);
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Handles one snapshot: no delta values are computed, and visitors see only this snapshot's
     * readings.
     */
    public void load(Map<NamePath, Object> data, Date date, int maxSize, KpiGroupDataVisitor dataVisitor) {
        HashMap<NamePath, Object> all = new HashMap<NamePath, Object>();
        int lineCount = 0;
        lineCount++;
        registerDynamic(data);
        all.putAll(data);
        for (KpiGroupData ldata : kpiConfigManagerImpl.values()) {
            dataVisitor.process(ldata, date, all);
        }
    }
}
