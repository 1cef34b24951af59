/*
 * Subtracts the right operand from the left once the numeric base class has resolved both to
 * BigDecimal, so 0.3 minus 0.1 gives exactly 0.2.
 */
package net.obnevex.jvmon.expr.op;

import java.math.BigDecimal;

import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.expr.JvmOnExprType;

public class MinusBinOp extends MyBinOpBaseNumber {
    public MinusBinOp(JvmOnExprNode leftChild, JvmOnExprNode rightChild) {
        super(JvmOnExprType.MINUS, leftChild, rightChild);
    }

    @Override
    public Object evaluateBigDecimal(BigDecimal b1,BigDecimal b2, JvmOnExprNodeEvalContext context) {
        return b1.subtract(b2);
    }
}
