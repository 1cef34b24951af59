/*
 * Turns KPI descriptions into KpiData entries grouped by normalized path and plot key, and keeps
 * the groups in one map that the loader reads. Descriptions arrive through add, either directly or
 * through the convenience overloads that build a KpiDesc first. values exposes the groups for
 * delta updates and for visiting.
 */
package net.obnevex.jvmon.kpi;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class KpiConfigManagerImpl implements KpiConfigManager {

    /**
     * The key is the normalized path, a slash, then the plot key, for example "/a/b/heap".
     */
    private Map<String, KpiGroupData> pdataByPlotKey = new HashMap<>();

    public KpiConfigManagerImpl(KpiGroupDataLoader outer) {
        this.outer = outer;
    }

    final KpiGroupDataLoader outer;

    public Collection<KpiGroupData> values() {
        return pdataByPlotKey.values();
    }

    @Override
    public void add(KpiDesc info) {
        String key = info.getKey();
        // Delta KPIs get a key of their own so they can sit beside the raw value, while the raw
        // key is kept as baseKey.
        if (info.isDelta()) {
            key = key + ".delta";
        }
        String plotKey0 = info.getPlotKey() == null ? key : info.getPlotKey();
        String infoPath = validatePath(info.getPath());
        KpiGroupData list = pdataByPlotKey.get(infoPath + "/" + plotKey0);
        if (list == null) {
            list = new KpiGroupData();
            pdataByPlotKey.put(infoPath + "/" + plotKey0, list);
        }
        KpiData old = list.get(key);
        // A repeated key in the same group keeps the first entry, so later titles or formatters
        // for that key are ignored.
        if (old == null) {
            String title = info.getTitle() == null ? key : info.getTitle();
            KpiData pData = new KpiData(key, title, plotKey0, infoPath, info.isDelta(), info.getKey(), info.getYformatter());
            list.add(pData);
        }
    }

    /**
     * Removes repeated slashes and any trailing slash and keeps a leading one, so "a//b/" gives
     * "/a/b"; null, "" or "///" give "/".
     */
    public static String validatePath(String s) {
        if (s == null) {
            return "/";
        }
        s = Arrays.stream(s.split("/")).filter(x -> x.length() > 0).map(x -> "/" + x).collect(Collectors.joining());
        if (s.isEmpty()) {
            s = "/";
        }
        return s;
    }

    public void add(String key, String title, String plotKey0, String path, String yformatter) {
        add(new KpiDesc().setKey(key).setPath(path).setTitle(title).setPlotKey(plotKey0).setYformatter(yformatter).setDelta(false));
    }

    public void add(String key, String title, String plotKey0, String path, String yformatter, boolean delta) {
        add(new KpiDesc().setKey(key).setPath(path).setTitle(title).setPlotKey(plotKey0).setYformatter(yformatter).setDelta(delta));
    }

    public void dataMap(String key, String title, String plotKey, String path, String yformatter, boolean delta) {
    }
}
