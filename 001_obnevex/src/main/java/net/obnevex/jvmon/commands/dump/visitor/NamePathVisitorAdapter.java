/*
 * Implements every NamePathVisitor callback here as a no-op: each visit method returns CONTINUE,
 * so a traversal driving it never stops, and endVisit does nothing. The only state is the start
 * time captured by startVisit and exposed through getStartVisitTime. A visitor that overrides a
 * few of these methods keeps the continuing defaults for the rest.
 */
package net.obnevex.jvmon.commands.dump.visitor;

import java.time.Instant;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;

public class NamePathVisitorAdapter implements NamePathVisitor{
    /**
     * Null until startVisit runs; read back through getStartVisitTime.
     */
    protected Instant startVisitTime;

    @Override
    public void startVisit(Instant now) {
        startVisitTime=now!=null?now:Instant.now();
    }

    public Instant getStartVisitTime() {
        return startVisitTime;
    }

    @Override
    public void endVisit(boolean interrrupted, ValuesTracker allValues) {

    }

    @Override
    public JvmOnIterateOp visitNull(JvmOnParam path, boolean extra) {
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEmptyArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEmptyObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitOther(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitPrimitive(JvmOnParam path, Object value, boolean extra) {
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitStartObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEndObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitStartArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEndArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        return JvmOnIterateOp.CONTINUE;
    }
}
