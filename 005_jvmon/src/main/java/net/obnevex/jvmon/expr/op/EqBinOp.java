package net.obnevex.jvmon.expr.op;

import java.math.BigDecimal;

import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.expr.JvmOnExprType;

public class EqBinOp extends MyBinOpBase {
    public EqBinOp(JvmOnExprNode leftChild, JvmOnExprNode rightChild) {
        super(JvmOnExprType.EQ, leftChild, rightChild);
    }

    @Override
    public Object evaluate(Object a, Object b, JvmOnExprNodeEvalContext context) {
        return isEqual(a, b);
    }

    /**
     * Two numbers are equal by value (1 and 1.0 are); anything else by its text, so a path equals
     * the string it prints as. Null equals only null.
     */
    public static boolean isEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equals(b.toString());
    }
}
