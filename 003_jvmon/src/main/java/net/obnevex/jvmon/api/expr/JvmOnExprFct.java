package net.obnevex.jvmon.api.expr;

import java.util.Arrays;

/**
 * A function call name(arguments...). Subclasses evaluate the arguments they need.
 */
public abstract class JvmOnExprFct implements JvmOnExprNode {
    private final String name;
    protected JvmOnExprNode[] arguments;

    public JvmOnExprFct(String name, JvmOnExprNode... arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    @Override
    public JvmOnExprType getType() {
        return JvmOnExprType.FUNCTION;
    }

    /**
     * Throws IllegalArgumentException when the call has no such argument.
     */
    public JvmOnExprNode getArgument(int index) {
        if (index < 0 || index >= arguments.length) {
            throw new IllegalArgumentException(name + ": missing argument " + (index + 1));
        }
        return arguments[index];
    }

    @Override
    public JvmOnExprNode[] getArguments() {
        return arguments;
    }

    @Override
    public abstract Object evaluate(JvmOnExprNodeEvalContext context);

    @Override
    public String toString() {
        return name + "(" + String.join(", ", Arrays.stream(arguments).map(String::valueOf).toArray(String[]::new)) + ")";
    }
}
