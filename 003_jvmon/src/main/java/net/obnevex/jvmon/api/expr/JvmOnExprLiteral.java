package net.obnevex.jvmon.api.expr;

/**
 * A constant: a number, a string or a boolean.
 */
public class JvmOnExprLiteral implements JvmOnExprNode {
    private final Object value;

    public JvmOnExprLiteral(Object value) {
        this.value = value;
    }

    public Object get() {
        return value;
    }

    @Override
    public JvmOnExprType getType() {
        return JvmOnExprType.LITERAL;
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        return value;
    }

    @Override
    public Object[] getArguments() {
        return new Object[0];
    }

    @Override
    public boolean isIdOrString(boolean unwrapPars) {
        return value instanceof String;
    }

    @Override
    public String getIdOrString() {
        return (String) value;
    }

    @Override
    public String toString() {
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }
}
