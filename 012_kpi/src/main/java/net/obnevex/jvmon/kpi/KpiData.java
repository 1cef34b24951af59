/*
 * Holds one curve: its identity and formatting data plus two parallel lists of x and y points. The
 * lists grow through add and are trimmed from the front by ensureSize.
 */
package net.obnevex.jvmon.kpi;

import java.util.ArrayList;
import java.util.List;

public class KpiData {

    private String plotKey;

    private String key;
    /**
     * The key before any ".delta" suffix, which the loader uses to read raw values; it stays null
     * when the five-argument constructor is used.
     */
    private String baseKey;
    private String title;
    private String path;
    private String yformatter;
    private boolean delta;
    private List<Object> x = new ArrayList<>();
    private List<Object> y = new ArrayList<>();

    public KpiData(String key, String title, String plotKey, String path, boolean delta, String baseKey, String yformatter) {
        this.key = key;
        this.title = title;
        this.plotKey = plotKey;
        this.path = path;
        this.delta = delta;
        this.baseKey = baseKey;
        this.yformatter = yformatter;
    }

    public KpiData(String key, String title, String plotKey, String path, boolean delta) {
        this.key = key;
        this.title = title;
        this.plotKey = plotKey;
        this.path = path;
        this.delta = delta;
    }

    public boolean isDelta() {
        return delta;
    }

    /**
     * Uses a 1-based position as x, so with three points stored the new point gets x = 4.
     */
    public void add(Object y) {
        this.add(x.size() + 1, y);
    }

    /**
     * Drops the oldest points until at most size remain, so with 5 points and size 3 the first two
     * are removed; a size of zero or less keeps everything.
     */
    public void ensureSize(int size) {
        while (size > 0 && x.size() > size) {
            x.remove(0);
            y.remove(0);
        }
    }

    public void add(Object x, Object y) {
        this.x.add(x);
        this.y.add(y);
    }

    @Override
    public String toString() {
        return "PData{" + "plotKey=" + plotKey + ", path=" + path + ", yformatter=" + yformatter + '}';
    }

    public String getPlotKey() {
        return plotKey;
    }

    public String getKey() {
        return key;
    }

    public String getBaseKey() {
        return baseKey;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getYformatter() {
        return yformatter;
    }

    public List<Object> getX() {
        return x;
    }

    public List<Object> getY() {
        return y;
    }
}
