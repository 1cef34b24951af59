package net.obnevex.jvmon.api.extension.source;

import net.obnevex.jvmon.api.JvmOnConvertManager;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.nuts.core.NSession;

public interface JvmOnObjectVisitor {

    /**
     * Visits one object at the given path and reports to the visitor. The returned JvmOnIterateOp tells
     * the caller how iteration should continue.
     */
    JvmOnIterateOp visitObject(JvmOnParam path, Object object, ItemType objectType, NamePathVisitor visitor, JvmOnConvertManager convertManager, boolean includeInherited, NSession session);

}
