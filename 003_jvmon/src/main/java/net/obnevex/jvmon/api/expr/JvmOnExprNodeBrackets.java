package net.obnevex.jvmon.api.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * [a, b, ...] evaluates to the list of the values; a single child (also the wrapper made for a
 * prefix operator) evaluates to its value.
 */
public class JvmOnExprNodeBrackets implements JvmOnExprNode {
    private final Object[] children;

    public JvmOnExprNodeBrackets(Object... children) {
        this.children = children;
    }

    @Override
    public JvmOnExprType getType() {
        return JvmOnExprType.BRACKETS;
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        if (children.length == 1) {
            return context.evaluate((JvmOnExprNode) children[0]);
        }
        List<Object> values = new ArrayList<>();
        for (Object c : children) {
            values.add(context.evaluate((JvmOnExprNode) c));
        }
        return values;
    }

    @Override
    public Object[] getArguments() {
        return children;
    }
}
