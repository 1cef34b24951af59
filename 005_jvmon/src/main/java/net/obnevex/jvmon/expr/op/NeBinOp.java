package net.obnevex.jvmon.expr.op;

import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.expr.JvmOnExprType;

public class NeBinOp extends MyBinOpBase {
    public NeBinOp(JvmOnExprNode leftChild, JvmOnExprNode rightChild) {
        super(JvmOnExprType.NE, leftChild, rightChild);
    }

    /**
     * The negation of EqBinOp.isEqual.
     */
    @Override
    public Object evaluate(Object a, Object b, JvmOnExprNodeEvalContext context) {
        return !EqBinOp.isEqual(a, b);
    }
}
