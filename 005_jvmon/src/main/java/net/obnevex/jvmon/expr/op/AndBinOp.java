package net.obnevex.jvmon.expr.op;

import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.expr.JvmOnExprType;
import net.obnevex.jvmon.api.util.JvmOnUtils;

public class AndBinOp extends MyBinOpBase {
    public AndBinOp(JvmOnExprNode leftChild, JvmOnExprNode rightChild) {
        super(JvmOnExprType.AND, leftChild, rightChild);
    }

    /**
     * Both operands have already been evaluated; only a Boolean true counts as true.
     */
    @Override
    public Object evaluate(Object a, Object b, JvmOnExprNodeEvalContext context) {
        return JvmOnUtils.asBoolean(a) && JvmOnUtils.asBoolean(b);
    }
}
