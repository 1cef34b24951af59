package net.obnevex.jvmon.expr.op;

import java.math.BigDecimal;

import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.expr.JvmOnExprType;

public class GtBinOp extends MyBinOpBaseNumber {
    public GtBinOp(JvmOnExprNode leftChild, JvmOnExprNode rightChild) {
        super(JvmOnExprType.GT, leftChild, rightChild);
    }

    /**
     * True when the left operand is greater, numerically (2.0 > 1 is true).
     */
    @Override
    public Object evaluateBigDecimal(BigDecimal b1, BigDecimal b2, JvmOnExprNodeEvalContext context) {
        return b1.compareTo(b2) > 0;
    }
}
