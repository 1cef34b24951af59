/*
 * Receives callbacks while a value is walked by name path. startVisit opens a visit. Then leaf
 * callbacks (null, primitive, other, empty array or object) and start/end pairs around containers
 * arrive, and endVisit closes the visit with a success flag and the tracker. Each node callback
 * returns a JvmOnIterateOp, and NamePathVisitorHelper stops the walk as soon as one returns STOP.
 */
package net.obnevex.jvmon.api.visitor;

import java.time.Instant;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.util.ValuesTracker;

public interface NamePathVisitor  {

    void startVisit(Instant time);

    Instant getStartVisitTime();

    JvmOnIterateOp visitNull(JvmOnParam namePath,boolean extra) ;

    JvmOnIterateOp visitEmptyArray(JvmOnParam namePath, Object arrayVal, ItemType itemType,boolean extra);

    JvmOnIterateOp visitEmptyObject(JvmOnParam namePath, Object objVal, ItemType itemType,boolean extra);

    JvmOnIterateOp visitPrimitive(JvmOnParam namePath, Object value,boolean extra);

    JvmOnIterateOp visitOther(JvmOnParam namePath, Object value, ItemType itemType,boolean extra);

    JvmOnIterateOp visitStartObject(JvmOnParam namePath, Object value, ItemType itemType,boolean extra);

    JvmOnIterateOp visitEndObject(JvmOnParam namePath, Object value, ItemType itemType,boolean extra) ;

    JvmOnIterateOp visitStartArray(JvmOnParam namePath, Object value, ItemType itemType,boolean extra);

    JvmOnIterateOp visitEndArray(JvmOnParam namePath, Object value, ItemType itemType,boolean extra);

    void endVisit(boolean succeeded,ValuesTracker valuesTracker);

}
