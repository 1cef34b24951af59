package net.obnevex.jvmon.expr.op;

import java.math.BigDecimal;

import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.expr.JvmOnExprType;

public class MulBinOp extends MyBinOpBaseNumber {
    public MulBinOp(JvmOnExprNode leftChild, JvmOnExprNode rightChild) {
        super(JvmOnExprType.MUL, leftChild, rightChild);
    }

    /**
     * Multiplies the two operands as BigDecimal.
     */
    @Override
    public Object evaluateBigDecimal(BigDecimal b1, BigDecimal b2, JvmOnExprNodeEvalContext context) {
        return b1.multiply(b2);
    }
}
