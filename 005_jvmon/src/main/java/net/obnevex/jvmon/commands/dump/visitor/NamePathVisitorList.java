/*
 * Fans each visitor callback out to an ordered list of NamePathVisitors, so one traversal can feed
 * several consumers at once. Callers register visitors with addVisitor before the walk, and each
 * event then reaches every registered visitor in insertion order. Any visitor answering STOP makes
 * the combined result STOP, but the loop still calls the remaining visitors for that event, so
 * none of them misses it. With no visitors registered, every visit method returns CONTINUE and
 * startVisit and endVisit only touch the local time.
 */
package net.obnevex.jvmon.commands.dump.visitor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.IterateOp;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.nuts.core.NSession;

public class NamePathVisitorList implements NamePathVisitor {

    protected Instant startVisitTime;

    /**
     * The given time is kept until startVisit replaces it, so getStartVisitTime has an answer even
     * before a visit begins.
     */
    public NamePathVisitorList(Instant startVisitTime) {
        this.startVisitTime = startVisitTime;
    }
    protected NSession session;

    /**
     * Insertion order is dispatch order, and duplicates are allowed, so a visitor added twice
     * receives every event twice. Changing this list from inside a callback would break the
     * running for-each loop with a ConcurrentModificationException.
     */
    private List<NamePathVisitor> visitors = new ArrayList<>();

    public void addVisitor(NamePathVisitor other) {
        visitors.add(other);
    }

    public void removeVisitor(NamePathVisitor other) {
        // Removes only the first entry equal to the argument; a visitor that is not registered is
        // ignored.
        visitors.remove(other);
    }

    public NamePathVisitor[] getVisitors() {
        // Hands out a fresh array, so callers can't change the registered list through it.
        return visitors.toArray(new NamePathVisitor[visitors.size()]);
    }

    @Override
    public void startVisit(Instant now) {
        this.startVisitTime = now != null ? now : Instant.now();
        for (NamePathVisitor visitor : visitors) {
            // Children get the argument as passed, not the resolved time, so with a null argument
            // each child handles the null on its own.
            visitor.startVisit(now);
        }
    }

    @Override
    public Instant getStartVisitTime() {
        return startVisitTime;
    }

    @Override
    public void endVisit(boolean interrrupted, ValuesTracker allValues) {
        for (NamePathVisitor visitor : visitors) {
            // Every child sees the same interrupted flag and the same tracker instance.
            visitor.endVisit(interrrupted, allValues);
        }
    }

    @Override
    public IterateOp visitNull(NamePath path, boolean extra) {
        IterateOp ok = IterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            // No short-circuit: with visitors A, B and C where B returns STOP, C is still called
            // after B and the combined result is STOP.
            if (visitor.visitNull(path, extra) == IterateOp.STOP) {
                ok = IterateOp.STOP;
            }
        }
        return ok;
    }

    @Override
    public IterateOp visitEmptyArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        IterateOp ok = IterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            if (visitor.visitEmptyArray(path, value, itemType, extra) == IterateOp.STOP) {
                ok = IterateOp.STOP;
            }
        }
        return ok;
    }

    @Override
    public IterateOp visitEmptyObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        IterateOp ok = IterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            if (visitor.visitEmptyObject(path, value, itemType, extra) == IterateOp.STOP) {
                ok = IterateOp.STOP;
            }
        }
        return ok;
    }

    @Override
    public IterateOp visitPrimitive(NamePath path, Object value, boolean extra) {
        IterateOp ok = IterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            if (visitor.visitPrimitive(path, value, extra) == IterateOp.STOP) {
                ok = IterateOp.STOP;
            }
        }
        return ok;
    }

    @Override
    public IterateOp visitOther(NamePath path, Object value, ItemType itemType, boolean extra) {
        IterateOp ok = IterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            if (visitor.visitOther(path, value, itemType, extra) == IterateOp.STOP) {
                ok = IterateOp.STOP;
            }
        }
        return ok;
    }

    @Override
    public IterateOp visitStartObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        IterateOp ok = IterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            if (visitor.visitStartObject(path, value, itemType, extra) == IterateOp.STOP) {
                ok = IterateOp.STOP;
            }
        }
        return ok;
    }

    @Override
    public IterateOp visitEndObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        IterateOp ok = IterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            if (visitor.visitEndObject(path, value, itemType, extra) == IterateOp.STOP) {
                ok = IterateOp.STOP;
            }
        }
        return ok;
    }

    @Override
    public IterateOp visitStartArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        IterateOp ok = IterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            if (visitor.visitStartArray(path, value, itemType, extra) == IterateOp.STOP) {
                ok = IterateOp.STOP;
            }
        }
        return ok;
    }

    @Override
    public IterateOp visitEndArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        IterateOp ok = IterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            if (visitor.visitEndArray(path, value, itemType, extra) == IterateOp.STOP) {
                ok = IterateOp.STOP;
            }
        }
        return ok;
    }

}
