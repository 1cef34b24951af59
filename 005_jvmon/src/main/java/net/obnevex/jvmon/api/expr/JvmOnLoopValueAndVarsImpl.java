/*
 * Immutable holder for a value and its named expression nodes.
 */
package net.obnevex.jvmon.api.expr;

import java.util.LinkedHashMap;
import java.util.Map;

public class JvmOnLoopValueAndVarsImpl<T> implements JvmOnLoopValueAndVars<T> {
    private final T x;
    private final LinkedHashMap<String, JvmOnExprNode> vars2;

    public JvmOnLoopValueAndVarsImpl(T x, LinkedHashMap<String,JvmOnExprNode> vars2) {
        this.x = x;
        // The map is stored as given, not copied, so later changes by the caller show through
        // vars(); being a LinkedHashMap, it keeps the insertion order of the names.
        this.vars2 = vars2;
    }

    @Override
    public T value() {
        return x;
    }

    @Override
    public Map<String, JvmOnExprNode> vars() {
        return vars2;
    }
}
