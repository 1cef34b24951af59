/*
 * Base for binary operators with eagerly evaluated operands. The constructor stores the two
 * children as a two-element argument array. evaluate runs the left child, then the right, through
 * the context and passes both values to the subclass's three-argument evaluate.
 */
package net.obnevex.jvmon.expr.op;

import net.obnevex.jeep.util.ListBuilder;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.expr.JvmOnExprType;

public abstract class MyBinOpBase extends BinOp {
    public MyBinOpBase(JvmOnExprType op, JvmOnExprNode leftChild, JvmOnExprNode rightChild) {
        super(op,new ListBuilder<Object>().add(leftChild).add(rightChild).toObjectArray());
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        JvmOnExprNode left = getA();
        JvmOnExprNode right = getB();

        Object f1 = context.evaluate(left);
        Object f2 = context.evaluate(right);
        return evaluate(f1, f2, context);
    }
    public abstract Object evaluate(Object a, Object b, JvmOnExprNodeEvalContext context) ;
    
}
