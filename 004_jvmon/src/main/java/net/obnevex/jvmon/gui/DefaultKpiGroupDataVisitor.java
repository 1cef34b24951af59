package net.obnevex.jvmon.gui;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import net.obnevex.common.util.DoubleFormat;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.kpi.KpiConfigManagerImpl;
import net.obnevex.jvmon.kpi.KpiData;
import net.obnevex.jvmon.kpi.KpiGroupData;
import net.obnevex.jvmon.kpi.KpiGroupDataVisitor;
import net.obnevex.jvmon.util.JvmOnNumberUtils;
import net.obnevex.nuts.util.NLiteral;
import net.obnevex.scholar.hadruplot.PlotBuilder;

public class DefaultKpiGroupDataVisitor implements KpiGroupDataVisitor{
    private String base;
    private JvmOnGuiService pc;
    private int maxSize;
    private boolean case1;
    public DefaultKpiGroupDataVisitor(JvmOnGuiService pc, String base, int maxSize,boolean case1) {
        this.pc = pc;
        this.base = base;
        this.maxSize=maxSize;
        this.case1=case1;
    }

    /**
     * Draws one curve per key of the group. It appends the current sample only when the value is
     * already a Number.
     */
    public void process2(KpiGroupData ldata,Date date,Map<JvmOnParam,Object> all) {
        if(ldata.size()>0){
            // Sorting the keys makes the curve order stable between calls. It also fixes the
            // reference entry as the alphabetically first key.
            TreeSet<String> orderedKeys = new TreeSet<String>(ldata.keySet());
            String[] allKeys = orderedKeys.toArray(new String[ldata.size()]);
            KpiData refData = ldata.get(allKeys[0]);
            // The first key's data supplies the plot key, path, x samples and y formatter for the
            // whole group.
            PlotBuilder builder = pc.newPlot().update(base + "/" + refData.getPlotKey()).title(refData.getPlotKey());
            for (String kk : orderedKeys) {
                KpiData data = ldata.get(kk);
                JvmOnParam npp = JvmOnParam.parse(data.getKey());
                Object p = all.get(npp);
                if(p!=null && (p instanceof Number)){
                    data.add(date,((Number)p).doubleValue());
                }
                builder.add(data.getY());
                builder.addTitle(data.getTitle());
            }
            builder.asCurve();
            builder.cd(base+ KpiConfigManagerImpl.validatePath(refData.getPath()));
            builder.xsamples(refData.getX());
            // Only "frequency", "memory" and "dimension" pick a formatter. Any other name,
            // including null, passes null.
            builder.yformat("frequency".equals(refData.getYformatter()) ? (DoubleFormat) (Object) JvmOnUtils.FREQUENCY_FORMATTER : ("memory".equals(refData.getYformatter()) ? (DoubleFormat) (Object) JvmOnUtils.MEMORY_SIZE_FORMATTER : ("dimension".equals(refData.getYformatter()) ? (DoubleFormat) (Object) JvmOnUtils.METRIC_FORMATTER : null))) ;
            builder.xname("Date/Time");
            builder.plot();
        }
    }

    @Override
    public void process(KpiGroupData ldata,Date date,Map<JvmOnParam,Object> all) {
        // When case1 is false, plots go under base/plotKey. Otherwise they go under
        // base/path/plotKey, and string values are also accepted.
        if(!case1){
            process2(ldata,date,all);
            return;
        }
        // An empty group produces no plot at all.
        if(ldata.isEmpty()){
            return;
        }
        if(!ldata.isEmpty()){
            TreeSet<String> orderedKeys = new TreeSet<String>(ldata.keySet());
            String[] allKeys = orderedKeys.toArray(new String[ldata.size()]);
            KpiData refData = ldata.get(allKeys[0]);
            PlotBuilder builder = pc.newPlot().update(base + "/" + refData.getPath() + "/" + refData.getPlotKey()).title(refData.getPlotKey());
            Map<String,Boolean> okKeys=new HashMap<String,Boolean>();
            // Marks keys that already have a nonzero sample in their history. Every y element must
            // be a Number here.
            for (String kk : orderedKeys) {
                KpiData data = ldata.get(kk);
                for(Object o:data.getY()){
                    if(((Number)o).doubleValue()!=0){
                        okKeys.put(kk,true);
                    }
                }
            }
            boolean ignoreZeros=false;
            int nbrCurves=0;
            for (String kk : orderedKeys) {
                KpiData data = ldata.get(kk);
                JvmOnParam npp = JvmOnParam.parse(data.getKey());
                Object p = all.get(npp);
                if(p!=null) {
                    // Numeric strings are converted. Any string that passes isDouble but fails to
                    // parse becomes 0.0.
                    if(p instanceof String && JvmOnNumberUtils.isDouble(p.toString())){
                        p= NLiteral.ofDouble(p).orElse(0.0);
                    }
                    if(p instanceof Number) {
                        data.add(date, ((Number) p).doubleValue());
                        // A nonzero new sample also qualifies its key for plotting when zeros are
                        // ignored.
                        if (((Number) p).doubleValue() != 0) {
                            okKeys.put(kk, true);
                        }
                    }
                }
                // While ignoreZeros is false, every key gets a curve. When it is true, only keys
                // with at least one nonzero sample do.
                if(!ignoreZeros || (okKeys.containsKey(kk) && okKeys.get(kk).booleanValue())) {
                    builder.add(data.getY());
                    builder.addTitle(data.getTitle());
                    nbrCurves++;
                }
            }
            // If no curve was added, plot() is never called.
            if(nbrCurves>0) {
                builder.asCurve();
                builder.cd(base + KpiConfigManagerImpl.validatePath(refData.getPath()));
                builder.xsamples(refData.getX());
                builder.yformat("frequency".equals(refData.getYformatter()) ? (DoubleFormat) (Object) JvmOnUtils.FREQUENCY_FORMATTER : ("memory".equals(refData.getYformatter()) ? (DoubleFormat) (Object) JvmOnUtils.MEMORY_SIZE_FORMATTER : ("dimension".equals(refData.getYformatter()) ? (DoubleFormat) (Object) JvmOnUtils.METRIC_FORMATTER : null)));
                builder.xname("Date/Time");
                builder.plot();
            }
        }
    }
}
