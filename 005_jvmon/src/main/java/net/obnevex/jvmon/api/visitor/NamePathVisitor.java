package net.obnevex.jvmon.api.visitor;

import java.time.Instant;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.IterateOp;
import net.obnevex.jvmon.api.util.ValuesTracker;

/**
 * Callbacks for a depth-first walk over a value tree. NamePathVisitorHelper wraps children in
 * start/end pairs and stops at the first STOP.
 */
public interface NamePathVisitor  {

    void startVisit(Instant time);

    Instant getStartVisitTime();

    /**
     * The extra flag is passed through unchanged to every callback of one walk.
     */
    IterateOp visitNull(NamePath namePath,boolean extra) ;

    IterateOp visitEmptyArray(NamePath namePath, Object arrayVal, ItemType itemType,boolean extra);

    IterateOp visitEmptyObject(NamePath namePath, Object objVal, ItemType itemType,boolean extra);

    IterateOp visitPrimitive(NamePath namePath, Object value,boolean extra);

    IterateOp visitOther(NamePath namePath, Object value, ItemType itemType,boolean extra);

    IterateOp visitStartObject(NamePath namePath, Object value, ItemType itemType,boolean extra);

    IterateOp visitEndObject(NamePath namePath, Object value, ItemType itemType,boolean extra) ;

    IterateOp visitStartArray(NamePath namePath, Object value, ItemType itemType,boolean extra);

    IterateOp visitEndArray(NamePath namePath, Object value, ItemType itemType,boolean extra);

    void endVisit(boolean succeeded,ValuesTracker valuesTracker);

}
