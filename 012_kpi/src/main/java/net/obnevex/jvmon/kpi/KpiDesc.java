/*
 * Describes one KPI before registration: key, title, plot key, path, y formatter, delta flag and
 * an action. Fluent setters return the same object, so a description can be built in one chained
 * expression, as KpiConfigManagerImpl does.
 */
package net.obnevex.jvmon.kpi;

public class KpiDesc {

    /**
     * A null title or plot key falls back to the key when the description is registered.
     */
    private String key;
    private String title;
    private String plotKey;
    private String path;
    private String yformatter;
    /**
     * When true, registration appends ".delta" to the key and the loader fills it with per-line
     * differences.
     */
    private boolean delta;
    private KpiAction action;

    public KpiDesc() {
    }

    /**
     * The shorter constructors default the formatter to null and delta to false.
     */
    public KpiDesc(String key, String path, String plotKey, String title) {
        this(key, path, plotKey, title, null, false);
    }

    public KpiDesc(String key, String path, String plotKey, String title, String yformatter) {
        this(key, path, plotKey, title, yformatter, false);
    }

    /**
     * Normalizes the path here, while setPath stores it as given; KpiConfigManagerImpl.add
     * normalizes it again, so both routes end with the same group key.
     */
    public KpiDesc(String key, String path, String plotKey, String title, String yformatter, boolean delta) {
        this.key = key;
        this.title = title;
        this.plotKey = plotKey;
        this.path = KpiConfigManagerImpl.validatePath(path);
        this.yformatter = yformatter;
        this.delta = delta;
    }

    public String getKey() {
        return key;
    }

    public KpiDesc setKey(String key) {
        this.key = key;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public KpiDesc setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getPlotKey() {
        return plotKey;
    }

    public KpiDesc setPlotKey(String plotKey) {
        this.plotKey = plotKey;
        return this;
    }

    public String getPath() {
        return path;
    }

    public KpiDesc setPath(String path) {
        this.path = path;
        return this;
    }

    public String getYformatter() {
        return yformatter;
    }

    public KpiDesc setYformatter(String yformatter) {
        this.yformatter = yformatter;
        return this;
    }

    public KpiAction getAction() {
        return action;
    }

    public KpiDesc setAction(KpiAction action) {
        this.action = action;
        return this;
    }

    public boolean isDelta() {
        return delta;
    }

    public KpiDesc setDelta(boolean delta) {
        this.delta = delta;
        return this;
    }
}
