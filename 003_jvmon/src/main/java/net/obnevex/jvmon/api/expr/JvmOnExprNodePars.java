package net.obnevex.jvmon.api.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * (a, b, ...): one item evaluates to its value (plain grouping), several to the list of their
 * values. Also the argument list of a function call.
 */
public class JvmOnExprNodePars implements JvmOnExprNode {
    private final JvmOnExprNode[] children;

    public JvmOnExprNodePars(JvmOnExprNode[] children) {
        this.children = children;
    }

    @Override
    public JvmOnExprType getType() {
        return JvmOnExprType.PARS;
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        if (children.length == 1) {
            return context.evaluate(children[0]);
        }
        List<Object> values = new ArrayList<>();
        for (JvmOnExprNode c : children) {
            values.add(context.evaluate(c));
        }
        return values;
    }

    @Override
    public JvmOnExprNode[] getArguments() {
        return children;
    }

    @Override
    public boolean isIdOrString(boolean unwrapPars) {
        return unwrapPars && children.length == 1 && children[0].isIdOrString(true);
    }

    @Override
    public String getIdOrString() {
        return children[0].getIdOrString();
    }

    @Override
    public String toString() {
        return "(" + String.join(", ", Arrays.stream(children).map(String::valueOf).toArray(String[]::new)) + ")";
    }
}
