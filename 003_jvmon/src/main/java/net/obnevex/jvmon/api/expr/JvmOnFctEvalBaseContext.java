/*
 * Declares the lookups an expression-function evaluation can ask of its context: variables,
 * name-path values and similar paths, a values tracker, and conversion of a value to BigDecimal.
 */
package net.obnevex.jvmon.api.expr;

import java.math.BigDecimal;
import java.util.List;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.nuts.util.NOptional;

public interface JvmOnFctEvalBaseContext {

    NOptional<Object> getAnyVar(String name);

    List<JvmOnParam> findNamePaths(JvmOnParam p);

    List<JvmOnLoopValueAndVars<JvmOnParam>> findNamePathsAndVars(JvmOnParam p);

    ValuesTracker getValuesTracker();

    Object getNamePathValue(JvmOnParam v);

    List<JvmOnParam> getNamePathSimilar(JvmOnParam v, int count, int level);

    BigDecimal resolveBigDecimal(Object v);

    /**
     * Defaults to the context itself, so unless an implementation overrides it the owner of
     * evaluation state is this object.
     */
    default Object getStateOwner() {
        return this;
    }
}
