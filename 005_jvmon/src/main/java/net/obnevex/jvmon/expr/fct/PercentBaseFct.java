/*
 * The shared base for the percent functions. evaluate(aa, bb, context) resolves both operands to
 * BigDecimal through the context and returns a divided by b, times 100, limited to the range 0 to
 * 100.
 */
package net.obnevex.jvmon.expr.fct;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.obnevex.jvmon.api.expr.JvmOnExprFct;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;

public abstract class PercentBaseFct extends JvmOnExprFct {
    public PercentBaseFct(String name, JvmOnExprNode... arguments) {
        super(name, arguments);
    }

    public Object evaluate(Object aa, Object bb, JvmOnExprNodeEvalContext context) {
        BigDecimal a = context.resolveBigDecimal(aa);
        BigDecimal b = context.resolveBigDecimal(bb);
        // A missing operand or a zero divisor yields a BigDecimal zero, while a computed result is
        // returned as a boxed double.
        if (a == null) {
            return new BigDecimal(0);
        }
        if (b == null) {
            return new BigDecimal(0);
        }
        if (b.signum() == 0) {
            return new BigDecimal(0);
        }
        // Division keeps five decimals, rounded down, before scaling; a=1 and b=3 give 0.33333,
        // then 33.333.
        double p = a.divide(b, 5, RoundingMode.DOWN)
                .multiply(new BigDecimal(100)).doubleValue();
        // Out-of-range ratios are clamped, so 150 over 100 returns 100 and a negative ratio
        // returns 0.
        if (p < 0) {
            p = 0;
        } else if (p > 100) {
            p = 100;
        }
        return p;
    }

}
