/*
 * Narrows the operand hook to numbers. Both evaluated values are converted by the context's
 * resolveBigDecimal, left first, and the two BigDecimals go to evaluateBigDecimal, which plus and
 * minus implement.
 */
package net.obnevex.jvmon.expr.op;

import java.math.BigDecimal;

import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.expr.JvmOnExprType;

public abstract class MyBinOpBaseNumber extends MyBinOpBase{
    public MyBinOpBaseNumber(JvmOnExprType typeName, JvmOnExprNode leftChild, JvmOnExprNode rightChild) {
        super(typeName, leftChild, rightChild);
    }

    @Override
    public Object evaluate(Object a, Object b, JvmOnExprNodeEvalContext context) {
        
        BigDecimal b1 = context.resolveBigDecimal(a);
        BigDecimal b2 = context.resolveBigDecimal(b);
        return evaluateBigDecimal(b1, b2, context);
    }

    public abstract Object evaluateBigDecimal(BigDecimal a, BigDecimal b, JvmOnExprNodeEvalContext context) ;
}
