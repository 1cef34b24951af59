/*
 * Builds and evaluates assignment nodes. The left child must be an identifier. The right child is
 * evaluated through the context and stored under the identifier's name, and the stored value is
 * returned.
 */
package net.obnevex.jvmon.expr.op;

import net.obnevex.jvmon.api.expr.JvmOnExprId;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.expr.JvmOnExprType;

public class AssignBinOp extends BinOp{
    /**
     * Rejects a non-identifier left side with IllegalArgumentException when the node is built,
     * whereas the constructor accepts any left child.
     */
    public static AssignBinOp create(JvmOnExprNode leftChild, JvmOnExprNode rightChild) {
        if(leftChild instanceof JvmOnExprId){
            return new AssignBinOp(leftChild, rightChild);
        }
        throw  new IllegalArgumentException("expected id for "+leftChild);
    }

    public AssignBinOp(JvmOnExprNode leftChild, JvmOnExprNode rightChild) {
        super(JvmOnExprType.EQ, leftChild, rightChild);
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        JvmOnExprNode left = getA();
        if(left instanceof JvmOnExprId){
            JvmOnExprId id=(JvmOnExprId) left;
            String idName = id.get();
            Object valValue = context.evaluate((JvmOnExprNode) getArgument(1));
            context.setVar(idName,valValue);
            return valValue;
        }
        return null;
    }
}
