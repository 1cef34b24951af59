// Stand-in for the outside nuts library (not the real library): a parsed expression.
package net.obnevex.nuts.expr;

import net.obnevex.nuts.util.NOptional;

public interface NExprNode {
    /**
     * The value, empty when it is null (an unknown variable, a missing map key...).
     */
    NOptional<Object> eval(NExprContext context);
}
