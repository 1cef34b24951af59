package net.obnevex.jvmon.expr.op;

import java.math.BigDecimal;
import java.math.MathContext;

import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.expr.JvmOnExprType;

public class DivBinOp extends MyBinOpBaseNumber {
    public DivBinOp(JvmOnExprNode leftChild, JvmOnExprNode rightChild) {
        super(JvmOnExprType.DIV, leftChild, rightChild);
    }

    /**
     * Divides with 16 significant digits (7 / 2 gives 3.5); a zero divisor throws ArithmeticException.
     */
    @Override
    public Object evaluateBigDecimal(BigDecimal b1, BigDecimal b2, JvmOnExprNodeEvalContext context) {
        return b1.divide(b2, MathContext.DECIMAL64);
    }
}
