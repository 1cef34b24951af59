/*
 * Serves as a do-nothing NamePathVisitor to extend: it records when a visit starts and answers
 * every visit callback with IterateOp.CONTINUE, so a traversal driven by it never stops early and
 * a subclass overrides only the events it cares about.
 */
package net.obnevex.jvmon.commands.dump.visitor;

import java.time.Instant;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.IterateOp;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;

public class NamePathVisitorAdapter implements NamePathVisitor {

    /**
     * Set by startVisit and read back by getStartVisitTime; stays null until the first startVisit
     * call.
     */
    protected Instant startVisitTime;

    @Override
    public void startVisit(Instant now) {
        // A null argument falls back to the current clock, so after startVisit the stored time is
        // never null.
        this.startVisitTime = now != null ? now : Instant.now();
    }

    @Override
    public Instant getStartVisitTime() {
        return startVisitTime;
    }

    @Override
    public void endVisit(boolean interrrupted, ValuesTracker allValues) {
    }

    @Override
    public IterateOp visitNull(NamePath path, boolean extra) {
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEmptyArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEmptyObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitOther(NamePath path, Object value, ItemType itemType, boolean extra) {
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitPrimitive(NamePath path, Object value, boolean extra) {
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitStartObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEndObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitStartArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEndArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        return IterateOp.CONTINUE;
    }
}
