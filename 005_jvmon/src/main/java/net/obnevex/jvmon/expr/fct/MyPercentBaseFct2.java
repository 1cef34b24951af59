/*
 * Returns its first argument's evaluated value unchanged, without using the percentage computation
 * inherited from PercentBaseFct.
 */
package net.obnevex.jvmon.expr.fct;

import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;

public class MyPercentBaseFct2 extends PercentBaseFct {
    public MyPercentBaseFct2(String fctName, JvmOnExprNode[] arguments) {
        super(fctName, arguments);
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        return context.evaluate(getArgument(0));
    }

}
