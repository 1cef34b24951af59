/*
 * A three-argument percent function. It evaluates its arguments on every call and joins the first
 * to the second and to the third with "." to form numerator and denominator paths.
 */
package net.obnevex.jvmon.expr.fct;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;

public class MyPercentBaseFct3 extends PercentBaseFct {
    public MyPercentBaseFct3(String fctName, JvmOnExprNode[] arguments) {
        super(fctName, arguments);
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        Object p1 = context.evaluate(getArgument(0));
        Object p2 = context.evaluate(getArgument(1));
        Object p3 = context.evaluate(getArgument(2));
        // For example, "mem", "used" and "max" give the paths mem.used and mem.max.
        Object p20 = JvmOnParam.parse(p1 + "." + p2);
        Object p30 = JvmOnParam.parse(p1 + "." + p3);
        return evaluate(p20, p30, context);
    }
}
