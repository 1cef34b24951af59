package net.obnevex.jvmon.expr.op;

import java.math.BigDecimal;

import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.expr.JvmOnExprType;

public class LteBinOp extends MyBinOpBaseNumber {
    public LteBinOp(JvmOnExprNode leftChild, JvmOnExprNode rightChild) {
        super(JvmOnExprType.LTE, leftChild, rightChild);
    }

    /**
     * True when the left operand is smaller or equal, numerically.
     */
    @Override
    public Object evaluateBigDecimal(BigDecimal b1, BigDecimal b2, JvmOnExprNodeEvalContext context) {
        return b1.compareTo(b2) <= 0;
    }
}
