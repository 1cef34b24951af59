/*
 * A two-argument percent function. It evaluates both arguments on every call and passes them as
 * numerator and denominator to PercentBaseFct.evaluate.
 */
package net.obnevex.jvmon.expr.fct;

import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;

public class MyPercentBaseFct2b extends PercentBaseFct {
    public MyPercentBaseFct2b(String fctName, JvmOnExprNode[] arguments) {
        super(fctName, arguments);
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        Object p20 = context.evaluate(getArgument(0));
        Object p30 = context.evaluate(getArgument(1));
        return evaluate(p20, p30, context);
    }
}
