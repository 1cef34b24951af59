/*
 * Adds the two operands as BigDecimal after the base class has resolved them, so 0.1 plus 0.2
 * yields exactly 0.3 rather than a floating-point approximation.
 */
package net.obnevex.jvmon.expr.op;

import java.math.BigDecimal;

import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.expr.JvmOnExprType;

public class PlusBinOp extends MyBinOpBaseNumber {
    public PlusBinOp(JvmOnExprNode leftChild, JvmOnExprNode rightChild) {
        super(JvmOnExprType.PLUS,leftChild, rightChild);
    }

    @Override
    public Object evaluateBigDecimal(BigDecimal b1,BigDecimal b2, JvmOnExprNodeEvalContext context) {
        return b1.add(b2);
    }
}
