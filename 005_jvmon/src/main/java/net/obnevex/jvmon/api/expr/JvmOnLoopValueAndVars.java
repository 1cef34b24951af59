/*
 * Pairs one value with named expression nodes, as returned by findNamePathsAndVars.
 */
package net.obnevex.jvmon.api.expr;

import java.util.Map;

public interface JvmOnLoopValueAndVars<T> {
     T value();
     Map<String,JvmOnExprNode> vars();
}
