/*
 * Evaluates every argument in order through the context and yields the last result, so earlier
 * arguments run only for their effects, such as assignments; with no arguments the result is null.
 */
package net.obnevex.jvmon.expr.op;

import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.expr.JvmOnExprType;

public class ColonBinOp extends BinOp {
    public ColonBinOp(JvmOnExprNode leftChild, JvmOnExprNode rightChild) {
        super(JvmOnExprType.COLON,leftChild, rightChild);
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        Object[] arguments = getArguments();
        Object r = null;
        for (int i = 0; i < arguments.length; i++) {
            r= context.evaluate((JvmOnExprNode) arguments[i]);
        }
        return r;
    }
}
