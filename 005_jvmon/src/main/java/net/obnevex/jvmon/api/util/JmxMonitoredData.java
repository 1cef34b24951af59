/*
 * Holds one JMX sampling as a timestamp, header and footer properties, and a map of values keyed
 * by JvmOnParam. Thread dumps are stored flat in that map, one key per field, under java.lang
 * type=Threading operations dumpAllThreads with an index suffix. parseMThread rebuilds one thread
 * and its stack frames from those keys. parseMThreads walks indices from 0 until an index has no
 * threadId.
 */
package net.obnevex.jvmon.api.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.source.jvm.MThread;
import net.obnevex.jvmon.api.extension.source.jvm.MThreadStackItem;

/**
 * Snapshot of one JMX sampling: a timestamp, header and footer properties, and values keyed by
 * JvmOnParam in insertion order.
 */
public class JmxMonitoredData {
    private Date date;
    private Properties header = new Properties();
    private Properties footer = new Properties();
    /**
     * LinkedHashMap keeps keys in insertion order; getData exposes this live map, so callers fill
     * and read it directly.
     */
    private Map<JvmOnParam, Object> data = new LinkedHashMap<>();

    public Date getDate() {
        return date;
    }

    public JmxMonitoredData setDate(Date date) {
        this.date = date;
        return this;
    }

    /**
     * Builds a fresh list on each call and sorts it by JmxMonitoredEntry's natural ordering, so
     * insertion order is not kept here.
     */
    public List<JmxMonitoredEntry> getDataList() {
        List<JmxMonitoredEntry> all = new ArrayList<>();
        for (Map.Entry<JvmOnParam, Object> entry : data.entrySet()) {
            all.add(new JmxMonitoredEntry(entry.getKey(), entry.getValue()));
        }
        Collections.sort(all);
        return all;
    }

    public Map<JvmOnParam, Object> getData() {
        return data;
    }

    public Properties getHeader() {
        return header;
    }

    public Properties getFooter() {
        return footer;
    }

    @Override
    public String toString() {
        return "JmxMonitoredData{"
                + "date=" + date
                + '}';
    }

    public Iterable<MThread> parseMThreads() {
        return new Iterable<MThread>() {
            @Override
            public Iterator<MThread> iterator() {
                return new Iterator<MThread>() {
                    // hasNext parses the thread at index and caches it in curr; next only advances
                    // index and returns curr, so every next must follow a hasNext.
                    int index = 0;
                    MThread curr = null;

                    @Override
                    public boolean hasNext() {
                        // Calling hasNext twice without next parses the same index again and
                        // returns the same answer.
                        curr = parseMThread(index);
                        return curr != null;
                    }

                    @Override
                    public MThread next() {
                        index++;
                        return curr;
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }
                };
            }

        };
    }

    /**
     * Returns null when no threadId is stored for this index, even if other fields are present. A
     * value of a different type under any of these keys throws ClassCastException.
     */
    public MThread parseMThread(int index) {
        JvmOnParam p = JvmOnParam.of("java.lang").set("type", "Threading").resolve("operations").resolve("dumpAllThreads").suffix(
                String.valueOf(index));
        Integer threadId = (Integer) getData().get(p.resolve("threadId"));
        String threadName = (String) getData().get(p.resolve("threadName"));
        Integer waitedCount = (Integer) getData().get(p.resolve("waitedCount"));
        Integer blockedCount = (Integer) getData().get(p.resolve("blockedCount"));
        String lockName = (String) getData().get(p.resolve("lockName"));
        if (threadId != null) {
            List<MThreadStackItem> items = new ArrayList<>();
            // Example: frames 0 to 2 present and 3 onward missing; indices 3, 4 and 5 are skipped,
            // and at h = 6 the thread is returned with 3 items. A frame stored at index 8 after a
            // gap reaching 6 is never read.
            int h = 0;
            // stack frames may be sparse; stop only once past the first few missing indices
            do {
                JvmOnParam p2 = p.resolve("stackTrace").suffix(
                        String.valueOf(h)
                );
                String className = (String) getData().get(p2.resolve("className"));
                if (className == null) {
                    if (h > 5) {
                        return new MThread(threadId, threadName, waitedCount, blockedCount, lockName,
                                items.toArray(new MThreadStackItem[0])
                        );
                    }
                } else {
                    String fileName = (String) getData().get(p2.resolve("fileName"));
                    String methodName = (String) getData().get(p2.resolve("methodName"));
                    Integer lineNumber = (Integer) getData().get(p2.resolve("lineNumber"));
                    // The stored index is h, so gaps below 6 leave holes in the indices of the
                    // items.
                    items.add(new MThreadStackItem(
                            h, fileName, className, methodName, lineNumber
                    ));
                }
                h++;
            } while (true);
        }
        return null;
    }
}
