/*
 * Broadcasts one traversal to an ordered list of visitors, calling each in insertion order for
 * every callback. startVisit and endVisit are forwarded to all of them. Each visit method combines
 * their answers: the result is STOP when at least one visitor returns STOP, otherwise CONTINUE.
 * Every visitor is still called after one has asked to stop, so all of them see the same sequence
 * of nodes. The list keeps its own start time apart from those of its members.
 */
package net.obnevex.jvmon.commands.dump.visitor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.nuts.core.NSession;

public class NamePathVisitorList implements NamePathVisitor {

    /**
     * Set by the constructor and overwritten by each startVisit.
     */
    protected Instant startVisitTime;
    protected NSession session;

    /**
     * The time given here may be null and stays so until startVisit replaces it.
     */
    public NamePathVisitorList(Instant startVisitTime) {
        this.startVisitTime = startVisitTime;
    }

    /**
     * Order of addition is the call order; the same visitor may be added twice and is then called
     * twice per callback.
     */
    private List<NamePathVisitor> visitors = new ArrayList<>();
    
    public void addVisitor(NamePathVisitor other){
        visitors.add(other);
    }
    /**
     * Removes only the first entry equal to other and does nothing if there is none.
     */
    public void removeVisitor(NamePathVisitor other){
        visitors.remove(other);
    }
    
    /**
     * Returns a new array, so changing it does not alter the list.
     */
    public NamePathVisitor[] getVisitors(){
        return visitors.toArray(new NamePathVisitor[0]);
    }
    
    /**
     * The list's own time falls back to the clock when now is null, but the argument is handed to
     * each member unchanged, so members still receive null in that case.
     */
    public void startVisit(Instant now) {
        this.startVisitTime = now!=null ? now : Instant.now();
        for (NamePathVisitor visitor : visitors) {
            visitor.startVisit(now);
        }
    }
    /**
     * Reports the list's own time, not the times held by its members.
     */
    public Instant getStartVisitTime() {
        return startVisitTime;
    }

    @Override
    public void endVisit(boolean interrrupted, ValuesTracker allValues) {
        // Each member receives the same interruption flag and tracker.
        for (NamePathVisitor visitor : visitors) {
            visitor.endVisit(interrrupted,allValues);
        }
    }

    @Override
    public JvmOnIterateOp visitNull(JvmOnParam path, boolean extra) {
        // Starts at CONTINUE and only ever moves to STOP: with members answering CONTINUE, STOP,
        // CONTINUE, all three are called and the result is STOP. An empty list returns CONTINUE.
        JvmOnIterateOp ok = JvmOnIterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            if (visitor.visitNull(path, extra) == JvmOnIterateOp.STOP) {
                ok = JvmOnIterateOp.STOP;
            }
        }
        return ok;
    }

    @Override
    public JvmOnIterateOp visitEmptyArray(JvmOnParam path, Object value, ItemType itemType,boolean extra) {
        // Same combining rule as visitNull, as in every visit method below.
        JvmOnIterateOp ok = JvmOnIterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            if (visitor.visitEmptyArray(path, value,itemType,extra) == JvmOnIterateOp.STOP) {
                ok = JvmOnIterateOp.STOP;
            }
        }
        return ok;
    }

    @Override
    public JvmOnIterateOp visitEmptyObject(JvmOnParam path, Object value, ItemType itemType,boolean extra) {
        JvmOnIterateOp ok = JvmOnIterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            if (visitor.visitEmptyObject(path, value,itemType,extra) == JvmOnIterateOp.STOP) {
                ok = JvmOnIterateOp.STOP;
            }
        }
        return ok;
    }

    @Override
    public JvmOnIterateOp visitPrimitive(JvmOnParam path, Object value, boolean extra) {
        JvmOnIterateOp ok = JvmOnIterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            if (visitor.visitPrimitive(path, value, extra) == JvmOnIterateOp.STOP) {
                ok = JvmOnIterateOp.STOP;
            }
        }
        return ok;
    }

    @Override
    public JvmOnIterateOp visitOther(JvmOnParam path, Object value, ItemType itemType,boolean extra) {
        JvmOnIterateOp ok = JvmOnIterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            if (visitor.visitOther(path, value,itemType, extra) == JvmOnIterateOp.STOP) {
                ok = JvmOnIterateOp.STOP;
            }
        }
        return ok;
    }

    @Override
    public JvmOnIterateOp visitStartObject(JvmOnParam path, Object value, ItemType itemType,boolean extra) {
        JvmOnIterateOp ok = JvmOnIterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            if (visitor.visitStartObject(path, value,itemType, extra) == JvmOnIterateOp.STOP) {
                ok = JvmOnIterateOp.STOP;
            }
        }
        return ok;
    }

    @Override
    public JvmOnIterateOp visitEndObject(JvmOnParam path, Object value, ItemType itemType,boolean extra) {
        JvmOnIterateOp ok = JvmOnIterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            if (visitor.visitEndObject(path, value,itemType, extra) == JvmOnIterateOp.STOP) {
                ok = JvmOnIterateOp.STOP;
            }
        }
        return ok;
    }

    @Override
    public JvmOnIterateOp visitStartArray(JvmOnParam path, Object value, ItemType itemType,boolean extra) {
        JvmOnIterateOp ok = JvmOnIterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            if (visitor.visitStartArray(path, value,itemType, extra) == JvmOnIterateOp.STOP) {
                ok = JvmOnIterateOp.STOP;
            }
        }
        return ok;
    }

    @Override
    public JvmOnIterateOp visitEndArray(JvmOnParam path, Object value, ItemType itemType,boolean extra) {
        JvmOnIterateOp ok = JvmOnIterateOp.CONTINUE;
        for (NamePathVisitor visitor : visitors) {
            // Closing events reach members in the same order as opening events, not in reverse.
            if (visitor.visitEndArray(path, value,itemType, extra) == JvmOnIterateOp.STOP) {
                ok = JvmOnIterateOp.STOP;
            }
        }
        return ok;
    }
}
