/*
 * Offers function evaluation a subset of the node evaluation lookups: reading variables, finding
 * paths with or without loop variables, reading path values, similar paths, BigDecimal conversion
 * and the values tracker. Everything here is keyed by NamePath rather than JvmOnParam.
 */
package net.obnevex.jvmon.api.expr;

import java.math.BigDecimal;
import java.util.List;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.nuts.util.NOptional;

public interface JvmOnFctEvalBaseContext {


    NOptional<Object> getAnyVar(String varName);

    List<NamePath> findNamePaths(NamePath path);

    List<JvmOnLoopValueAndVars<NamePath>> findNamePathsAndVars(NamePath path);

    ValuesTracker getValuesTracker();

    Object getNamePathValue(NamePath path);

    List<NamePath> getNamePathSimilar(NamePath namePath, int del, int maxDepth);

    BigDecimal resolveBigDecimal(Object evaluated);
}
