/*
 * Wraps another visitor and records each leaf value it sees by path, acting as the ValuesTracker
 * for the traversal. Null, empty array, empty object, primitive and other nodes pass through
 * trackValue, which stores them in allValuesMap, kept across visits, and in newValuesMap, cleared
 * at each startVisit. In incremental mode a leaf whose value did not change is answered with
 * CONTINUE and never reaches the base visitor; otherwise every leaf is forwarded. Object and array
 * start and end events are always forwarded untracked. Path similarity queries use a BK-tree built
 * lazily from all tracked paths and dropped whenever a value changes.
 */
package net.obnevex.jvmon.commands.dump.visitor;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.obnevex.jvmon.api.action.JvmOnActionData;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ExtendedMap;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.util.BKTree;

public class TrackerNamePathVisitor implements NamePathVisitor, ValuesTracker {

    /**
     * Paths whose value was added or changed since the last startVisit.
     */
    private ExtendedMap<JvmOnParam, Object> newValuesMap = new ExtendedMap<>();
    /**
     * Last value seen for every path across all visits; entries are never removed here.
     */
    private ExtendedMap<JvmOnParam, Object> allValuesMap = new ExtendedMap<>();

    private NamePathVisitor baseVisitor;
    private boolean incremental;
    private Instant startVisitTime;
    /**
     * Null means the tree must be rebuilt on the next similarity query.
     */
    private BKTree<JvmOnParam> indexedValues = null;

    /**
     * Takes the base visitor and the incremental flag from the action data.
     */
    public TrackerNamePathVisitor(JvmOnActionData actionData) {
        this.baseVisitor = actionData.getVisitor();
        this.incremental = actionData.isIncremental();
    }

    public TrackerNamePathVisitor(NamePathVisitor baseVisitor, boolean incremental) {
        this.baseVisitor = baseVisitor;
        this.incremental = incremental;
    }

    @Override
    public void startVisit(Instant now) {
        // A null now falls back to the clock here, while the base visitor gets the argument
        // unchanged.
        startVisitTime = now != null ? now : Instant.now();
        // Cleared before the base visitor starts, so new-value queries made from its startVisit
        // see an empty set.
        restNewValues();
        baseVisitor.startVisit(now);

    }

    public Instant getStartVisitTime() {
        return startVisitTime;
    }

    @Override
    public JvmOnIterateOp visitNull(JvmOnParam path, boolean extra) {
        // A null value is tracked too; trackValue tells a stored null apart from an absent path.
        boolean changed = trackValue(path, null);
        // With incremental on, visiting a path holding 5 twice forwards only the first call; with
        // it off, both calls are forwarded.
        if (incremental && !changed) {
            return JvmOnIterateOp.CONTINUE;
        }
        return baseVisitor.visitNull(path, extra);
    }

    @Override
    public JvmOnIterateOp visitEmptyArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        boolean changed = trackValue(path, value);
        if (incremental && !changed) {
            return JvmOnIterateOp.CONTINUE;
        }
        return baseVisitor.visitEmptyArray(path, value, itemType, extra);
    }

    @Override
    public JvmOnIterateOp visitEmptyObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        boolean changed = trackValue(path, value);
        if (incremental && !changed) {
            return JvmOnIterateOp.CONTINUE;
        }
        return baseVisitor.visitEmptyObject(path, value, itemType, extra);
    }

    @Override
    public JvmOnIterateOp visitPrimitive(JvmOnParam path, Object value, boolean extra) {
        boolean changed = trackValue(path, value);
        if (incremental && !changed) {
            return JvmOnIterateOp.CONTINUE;
        }
        return baseVisitor.visitPrimitive(path, value, extra);
    }

    @Override
    public JvmOnIterateOp visitOther(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        boolean changed = trackValue(path, value);
        if (incremental && !changed) {
            return JvmOnIterateOp.CONTINUE;
        }
        return baseVisitor.visitOther(path, value, itemType, extra);
    }

    @Override
    public JvmOnIterateOp visitStartObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        // Containers are not tracked, so in incremental mode the base visitor still gets open and
        // close events even when no leaf inside them changed.
        return baseVisitor.visitStartObject(path, value, itemType, extra);
    }

    @Override
    public JvmOnIterateOp visitEndObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        return baseVisitor.visitEndObject(path, value, itemType, extra);
    }

    @Override
    public JvmOnIterateOp visitStartArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        return baseVisitor.visitStartArray(path, value, itemType, extra);
    }

    @Override
    public JvmOnIterateOp visitEndArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        return baseVisitor.visitEndArray(path, value, itemType, extra);
    }

    @Override
    public void endVisit(boolean interrrupted, ValuesTracker allValues) {
        baseVisitor.endVisit(interrrupted, allValues);
    }

    @Override
    public boolean isNewValue(JvmOnParam k) {
        // True only for paths recorded as changed during the current visit.
        return newValuesMap.containsKey(k);
    }

    @Override
    public Set<JvmOnParam> newKeySet() {
        return newValuesMap.keySet();
    }

    @Override
    public Set<JvmOnParam> allKeySet() {
        return allValuesMap.keySet();
    }

    @Override
    public Map<JvmOnParam, Object> allMap() {
        // Returns the internal map itself, not a copy.
        return allValuesMap;
    }

    @Override
    public Object getNewValue(JvmOnParam k) {
        return newValuesMap.get(k);
    }

    @Override
    public Object getAllValue(JvmOnParam k) {
        return allValuesMap.get(k);
    }

    @Override
    public List<JvmOnParam> getNamePathSimilar(JvmOnParam k, int maxDistance, int maxResult) {
        // Searches on the path's string form; the distance and result limits are handed to BKTree
        // unchanged.
        return getBKTree().search(k.toString(), maxDistance, maxResult);
    }

    private BKTree<JvmOnParam> getBKTree() {
        // Built at most once between changes; a later trackValue that records a change resets it
        // to null.
        if (indexedValues == null) {
            indexedValues = buildBKTree();
        }
        return indexedValues;
    }

    private BKTree<JvmOnParam> buildBKTree() {
        BKTree<JvmOnParam> bk = new BKTree<>();
        for (JvmOnParam jvmOnParam : allValuesMap.keySet()) {
            bk.add(jvmOnParam);
        }
        return bk;
    }

    /**
     * Returns true only when k is new or v differs from the stored value by Objects.equals. Storing
     * 5, then 5, then 6 returns true, false, true. A change also drops the cached index.
     */
    public boolean trackValue(JvmOnParam k, Object v) {
        Object o = allValuesMap.get(k);
        // The containsKey check covers a stored null: for a path already mapped to null, visiting
        // null again returns false, while a path never seen before returns true even when v is
        // null.
        if (Objects.equals(v, o) && (o != null || allValuesMap.containsKey(k))) {
            return false;
        } else {
            newValuesMap.put(k, v);
            allValuesMap.put(k, v);
            indexedValues = null;
            return true;
        }
    }

    /**
     * Leaves allValuesMap untouched, so change detection still compares against values from
     * earlier visits.
     */
    public void restNewValues() {
        newValuesMap.clear();
    }
}
