/*
 * Holds the in-memory monitoring state: the latest batch of new values, the most recent value seen
 * for each path, a time-ordered sample history per path, and a list of recent events. The add
 * methods replace NaN floating values with zero and then store or append. Readers copy the data
 * out while holding the lock of the collection they read, so callers get snapshots. Appending and
 * trimming are separate calls, so the caller runs truncateHistory and truncateRecentEvents after
 * adding to keep the sizes bounded.
 */
package net.obnevex.jvmon.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.visitor.JvmOnNamePathEvent;
import net.obnevex.jvmon.commands.server.TimedValue;

public class JvmOnHistoryServiceRepo {


    /**
     * Values from the latest collection pass only; clearNewValues empties it, and findLiveValues
     * keeps its insertion order by copying into a LinkedHashMap.
     */
    private final Map<JvmOnParam, Object> newValues = new LinkedHashMap<>();


    /**
     * Last known value per path; nothing in this class removes entries, and findAllValues copies
     * it into a HashMap, so order is not kept there.
     */
    private final Map<JvmOnParam, Object> allValues = new LinkedHashMap<>();


    /**
     * The map is concurrent but the ArrayDeque values are not, so every deque read or write in
     * this class happens inside synchronized(history).
     */
    private final Map<JvmOnParam, Deque<TimedValue>> history = new ConcurrentHashMap<>();


    /**
     * Oldest first: events are appended at the end and truncateRecentEvents removes from index 0.
     */
    private final List<JvmOnNamePathEvent> recentEvents = new ArrayList<>();

    /**
     * A path is included only when its newest sample is a Number; older samples are copied without
     * a type check, e.g. samples [1, 2, 3] qualify while ["up", 2, "down"] do not.
     */
    public Map<JvmOnParam, List<TimedValue>> findNumericHistory() {
        Map<JvmOnParam, List<TimedValue>> result = new HashMap<>();
        synchronized (history) {
            for (Map.Entry<JvmOnParam, Deque<TimedValue>> e : history.entrySet()) {
                TimedValue last = e.getValue().peekLast();
                if (last != null && last.value instanceof Number) {
                    result.put(e.getKey(), new ArrayList<>(e.getValue()));
                }
            }
        }
        return result;
    }

    public List<JvmOnParam> findHistoryPaths() {
        synchronized (history) {
            return new ArrayList<>(history.keySet());
        }
    }

    /**
     * Returns the live map, not a copy; its deques change under the history lock, so iterating one
     * safely needs synchronized on the returned map.
     */
    public Map<JvmOnParam, Deque<TimedValue>> findHistory() {
        return history;
    }

    public List<TimedValue> findHistory(JvmOnParam path) {
        synchronized (history) {
            Deque<TimedValue> a = history.get(path);
            if (a != null) {
                return new ArrayList<>(a);
            }
        }
        return new ArrayList<>();
    }

    /**
     * A negative minTimeMillis disables filtering; with 5000 only samples stamped 5000 or later
     * are kept, and an unknown path yields an empty list.
     */
    public List<TimedValue> findHistory(JvmOnParam path, long minTimeMillis) {
        synchronized (history) {
            Deque<TimedValue> a = history.get(path);
            if (a != null) {
                ArrayList<TimedValue> result = new ArrayList<>();
                for (TimedValue tv : a) {
                    if (minTimeMillis < 0 || tv.timestamp >= minTimeMillis) {
                        result.add(tv);
                    }
                }
                return result;
            }
        }
        return new ArrayList<>();
    }

    public void addNewValue(JvmOnParam path, Object value) {
        synchronized (newValues) {
            newValues.put(path, _validateValue(value));
        }
    }

    public void addAllValue(JvmOnParam path, Object value) {
        synchronized (allValues) {
            allValues.put(path, _validateValue(value));
        }
    }

    /**
     * NaN becomes zero of the same boxed type (Double or Float); infinities, null and other types
     * come back unchanged.
     */
    public static Object _validateValue(Object value) {
        if (value instanceof Double) {
            if (Double.isNaN((Double) value)) {
                value = Double.valueOf(0);
            }
        } else if (value instanceof Float) {
            if (Float.isNaN((Float) value)) {
                value = Float.valueOf(0);
            }
        }
        return value;
    }

    public void addRecentEvent(JvmOnNamePathEvent t) {
        synchronized (recentEvents) {
            recentEvents.add(t);
        }
    }

    public Map<JvmOnParam, Object> findAllValues() {
        synchronized (allValues) {
            return new HashMap<>(allValues);
        }
    }

    public Map<JvmOnParam, Object> findLiveValues() {
        synchronized (newValues) {
            return new LinkedHashMap<>(newValues);
        }
    }

    /**
     * A negative max, or one at or above the size, returns everything; otherwise the first max
     * entries, which are the oldest ones.
     */
    public List<JvmOnNamePathEvent> findRecentEvents(int max) {
        synchronized (recentEvents) {
            List<JvmOnNamePathEvent> events = new ArrayList<>();
            if (max < 0 || max >= recentEvents.size()) {
                events.addAll(recentEvents);
            } else {
                events.addAll(recentEvents.stream().limit(max).collect(Collectors.toList()));
            }
            return events;
        }
    }

    /**
     * Removes from the front so the newest max events remain; a max of 0 empties the list.
     */
    public void truncateRecentEvents(int max) {
        synchronized (recentEvents) {
            while (recentEvents.size() > max) {
                recentEvents.remove(0);
            }
        }
    }


    public void addHistory(JvmOnParam jvmOnParam, TimedValue timedValue) {
        synchronized (history) {
            history.computeIfAbsent(jvmOnParam, k -> new ArrayDeque<>());

            Deque<TimedValue> deque = history.get(jvmOnParam);
            // A new TimedValue is stored so the kept sample carries the sanitized value while the
            // caller's object stays unchanged.
            timedValue = new TimedValue(timedValue.timestamp, _validateValue(timedValue.value));

            deque.addLast(timedValue);
        }
    }

    /**
     * Trims by age first, then by count: with minTimeMillis = now - 3600000 and maxHistorySize
     * 1000, samples older than an hour go, then the oldest until 1000 remain. The age loop stops
     * at the first sample that is new enough, which relies on samples being appended in time
     * order.
     */
    public void truncateHistory(JvmOnParam jvmOnParam, long minTimeMillis, int maxHistorySize) {
        synchronized (history) {
            Deque<TimedValue> deque = history.get(jvmOnParam);
            if (deque == null) {
                return;
            }
            while (!deque.isEmpty() && deque.peekFirst().timestamp < minTimeMillis) {
                deque.pollFirst();
            }
            while (deque.size() > maxHistorySize) {
                deque.pollFirst();
            }
        }
    }

    /**
     * Only the live batch is cleared; allValues and history keep their contents.
     */
    public void clearNewValues() {
        synchronized (newValues) {
            newValues.clear();
        }
    }


}
