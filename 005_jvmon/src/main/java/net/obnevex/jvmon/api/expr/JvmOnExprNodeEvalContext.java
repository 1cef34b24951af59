/*
 * Lists the services available while an expression node is evaluated: evaluating other nodes,
 * setting and reading variables, finding parameter paths and their values, optionally with loop
 * variables, finding similar paths within a depth range, converting values to BigDecimal and
 * reaching the shared values tracker.
 */
package net.obnevex.jvmon.api.expr;

import java.math.BigDecimal;
import java.util.List;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.nuts.util.NOptional;

public interface JvmOnExprNodeEvalContext {
    Object evaluate(JvmOnExprNode node);

    Object setVar(String varName, Object value);

    NOptional<Object> getVar(String varName);

    BigDecimal resolveBigDecimal(Object o);

    NOptional<Object> getAnyVar(String varName);

    List<JvmOnParam> findNamePaths(JvmOnParam name);

    List<JvmOnLoopValueAndVars<JvmOnParam>> findNamePathsAndVars(JvmOnParam name);

    Object getNamePathValue(JvmOnParam namePath);

    List<JvmOnParam> getNamePathSimilar(JvmOnParam name, int minDepth, int maxDepth);

    ValuesTracker getValuesTracker();
}
