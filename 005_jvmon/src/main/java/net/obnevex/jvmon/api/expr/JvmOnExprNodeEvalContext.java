package net.obnevex.jvmon.api.expr;

import java.math.BigDecimal;
import java.util.List;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.nuts.util.NOptional;

/**
 * Has every method of JvmOnFctEvalBaseContext, plus node evaluation and the variable accessors
 * setVar and getVar.
 */
public interface JvmOnExprNodeEvalContext {
    Object evaluate(JvmOnExprNode node);

    Object setVar(String varName, Object value);

    NOptional<Object> getVar(String varName);

    BigDecimal resolveBigDecimal(Object o);

    NOptional<Object> getAnyVar(String varName);

    List<NamePath> findNamePaths(NamePath name);

    List<JvmOnLoopValueAndVars<NamePath>> findNamePathsAndVars(NamePath name);

    Object getNamePathValue(NamePath namePath);

    List<NamePath> getNamePathSimilar(NamePath name, int minDepth, int maxDepth);

    ValuesTracker getValuesTracker();
}
