package net.obnevex.jvmon.exporter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Call statistics of one name: hits, errors and elapsed nanoseconds (total, min, max, last).
 */
public class TimeData {
    private final String name;
    private long count;
    private long errors;
    private long totalTime;
    private long minTime;
    private long maxTime;
    private long lastTime;

    public TimeData(String name) {
        this.name = name;
    }

    public synchronized void inc(long time, boolean error) {
        if (count == 0 || time < minTime) {
            minTime = time;
        }
        if (count == 0 || time > maxTime) {
            maxTime = time;
        }
        count++;
        if (error) {
            errors++;
        }
        totalTime += time;
        lastTime = time;
    }

    /**
     * A snapshot, e.g. two calls of 100 and 300 ns give count=2, totalTime=400, avgTime=200.
     */
    public synchronized Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("count", count);
        m.put("errors", errors);
        m.put("totalTime", totalTime);
        m.put("minTime", minTime);
        m.put("maxTime", maxTime);
        m.put("avgTime", count == 0 ? 0 : totalTime / count);
        m.put("lastTime", lastTime);
        return m;
    }
}
