/*
 * Sits in front of another visitor as a change tracker: every null, empty, primitive or other
 * value reached is recorded per NamePath. In incremental mode, values equal to the previous
 * visit's are swallowed instead of forwarded. allValuesMap keeps the latest value of every path
 * seen, while newValuesMap holds only paths changed since the last startVisit, which clears it.
 * Object and array start and end events always pass through untouched. The same object answers
 * ValuesTracker queries, including a lazily built BK-tree search for paths with similar text.
 */
package net.obnevex.jvmon.commands.dump.visitor;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.obnevex.jvmon.api.action.JvmOnActionData;
import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.ExtendedMap;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.IterateOp;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.util.BKTree;

public class TrackerNamePathVisitor implements NamePathVisitor, ValuesTracker {

    private ExtendedMap<NamePath, Object> newValuesMap = new ExtendedMap<>();
    private ExtendedMap<NamePath, Object> allValuesMap = new ExtendedMap<>();
    private NamePathVisitor baseVisitor;
    /**
     * When true, unchanged values are not forwarded to baseVisitor; when false, every event is
     * forwarded and tracking only feeds the maps.
     */
    private boolean incremental;
    private Instant startVisitTime;
    /**
     * Built on demand from the allValuesMap keys and reset to null by every change, so it never
     * reflects stale keys.
     */
    private BKTree<NamePath> indexedValues = null;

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
        this.startVisitTime = now != null ? now : Instant.now();
        // Clearing before forwarding means newKeySet, during and after this visit, holds only this
        // visit's changes.
        restNewValues();
        baseVisitor.startVisit(now);
    }

    @Override
    public Instant getStartVisitTime() {
        return startVisitTime;
    }

    @Override
    public IterateOp visitNull(NamePath path, boolean extra) {
        // A null is tracked like any other value: a path first seen as null counts as changed, and
        // the next null at that path does not.
        boolean changed = trackValue(path, null);
        if (incremental && !changed) {
            return IterateOp.CONTINUE;
        }
        return baseVisitor.visitNull(path, extra);
    }

    @Override
    public IterateOp visitEmptyArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        boolean changed = trackValue(path, value);
        if (incremental && !changed) {
            return IterateOp.CONTINUE;
        }
        return baseVisitor.visitEmptyArray(path, value, itemType, extra);
    }

    @Override
    public IterateOp visitEmptyObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        boolean changed = trackValue(path, value);
        if (incremental && !changed) {
            return IterateOp.CONTINUE;
        }
        return baseVisitor.visitEmptyObject(path, value, itemType, extra);
    }

    @Override
    public IterateOp visitPrimitive(NamePath path, Object value, boolean extra) {
        boolean changed = trackValue(path, value);
        if (incremental && !changed) {
            return IterateOp.CONTINUE;
        }
        return baseVisitor.visitPrimitive(path, value, extra);
    }

    @Override
    public IterateOp visitOther(NamePath path, Object value, ItemType itemType, boolean extra) {
        boolean changed = trackValue(path, value);
        if (incremental && !changed) {
            return IterateOp.CONTINUE;
        }
        return baseVisitor.visitOther(path, value, itemType, extra);
    }

    @Override
    public IterateOp visitStartObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        // Containers are not tracked, so in incremental mode an object's start and end still reach
        // baseVisitor even when nothing inside it changed.
        return baseVisitor.visitStartObject(path, value, itemType, extra);
    }

    @Override
    public IterateOp visitEndObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        return baseVisitor.visitEndObject(path, value, itemType, extra);
    }

    @Override
    public IterateOp visitStartArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        return baseVisitor.visitStartArray(path, value, itemType, extra);
    }

    @Override
    public IterateOp visitEndArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        return baseVisitor.visitEndArray(path, value, itemType, extra);
    }

    @Override
    public void endVisit(boolean interrrupted, ValuesTracker allValues) {
        baseVisitor.endVisit(interrrupted, allValues);
    }

    @Override
    public boolean isNewValue(NamePath k) {
        return newValuesMap.containsKey(k);
    }

    @Override
    public Set<NamePath> newKeySet() {
        return newValuesMap.keySet();
    }

    @Override
    public Set<NamePath> allKeySet() {
        return allValuesMap.keySet();
    }

    @Override
    public Map<NamePath, Object> allMap() {
        return allValuesMap;
    }

    @Override
    public Object getNewValue(NamePath k) {
        // Since null can be stored as a value, use isNewValue rather than a null check to tell
        // whether a path changed in this visit.
        return newValuesMap.get(k);
    }

    @Override
    public Object getAllValue(NamePath k) {
        return allValuesMap.get(k);
    }

    @Override
    public List<NamePath> getNamePathSimilar(NamePath k, int maxDistance, int maxResult) {
        // Matches on the path's string form; maxDistance and maxResult go straight to the tree
        // search.
        return getBKTree().search(k.toString(), maxDistance, maxResult);
    }

    private BKTree<NamePath> getBKTree() {
        if (indexedValues == null) {
            indexedValues = buildBKTree();
        }
        return indexedValues;
    }

    private BKTree<NamePath> buildBKTree() {
        BKTree<NamePath> bk = new BKTree<>();
        for (NamePath namePath : allValuesMap.keySet()) {
            bk.add(namePath);
        }
        return bk;
    }

    /**
     * Records the value and returns true when it differs from the last known one;
     * a change invalidates the similarity index.
     */
    public boolean trackValue(NamePath k, Object v) {
        Object o = allValuesMap.get(k);
        // Compared with equals, so a value equal to the stored one counts as unchanged. A null
        // value counts as a change when the key is new or the stored value is non-null.
        if (Objects.equals(v, o) && (o != null || allValuesMap.containsKey(k))) {
            // For example, with a path seen as 1 on two visits, the first call stores it and the
            // second finds equals(1, 1) with a non-null stored value, so it returns here.
            return false;
        }
        newValuesMap.put(k, v);
        allValuesMap.put(k, v);
        // Even a value change on an existing key drops the tree, so the next similarity search
        // rebuilds it over all keys.
        indexedValues = null;
        return true;
    }

    public void restNewValues() {
        newValuesMap.clear();
    }

}
