package net.obnevex.jvmon.expr.op;

import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprType;

/**
 * Binary operator node; the operands are the first two arguments.
 */
public abstract class BinOp implements JvmOnExprNode {
    private final JvmOnExprType type;
    private final Object[] arguments;

    public BinOp(JvmOnExprType type, JvmOnExprNode left, JvmOnExprNode right) {
        this(type, new Object[]{left, right});
    }

    public BinOp(JvmOnExprType type, Object[] arguments) {
        this.type = type;
        this.arguments = arguments;
    }

    @Override
    public JvmOnExprType getType() {
        return type;
    }

    public JvmOnExprNode getA() {
        return (JvmOnExprNode) arguments[0];
    }

    public JvmOnExprNode getB() {
        return (JvmOnExprNode) arguments[1];
    }

    public Object getArgument(int index) {
        return arguments[index];
    }

    @Override
    public Object[] getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return "(" + arguments[0] + " " + type + " " + arguments[1] + ")";
    }
}
