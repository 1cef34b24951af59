package net.obnevex.jvmon.expr.op;

import java.math.BigDecimal;

import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.expr.JvmOnExprType;

public class GteBinOp extends MyBinOpBaseNumber {
    public GteBinOp(JvmOnExprNode leftChild, JvmOnExprNode rightChild) {
        super(JvmOnExprType.GTE, leftChild, rightChild);
    }

    /**
     * True when the left operand is greater or equal, numerically.
     */
    @Override
    public Object evaluateBigDecimal(BigDecimal b1, BigDecimal b2, JvmOnExprNodeEvalContext context) {
        return b1.compareTo(b2) >= 0;
    }
}
