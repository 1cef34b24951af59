package net.obnevex.jvmon.expr.fct;

import net.obnevex.jvmon.api.expr.JvmOnExprFct;
import net.obnevex.jvmon.api.expr.JvmOnExprId;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;

/**
 * set(name, value): stores value in the expression variable name and returns it. The name is a
 * bare identifier (set(k, 3)) or any expression giving the name (set('k', 3)).
 */
public class SetFct extends JvmOnExprFct {
    private static final String fctName = "set";

    /**
     * Exactly two arguments are accepted; any other count fails when the expression is built.
     */
    public static SetFct create(JvmOnExprNode[] arguments) {
        if (arguments.length == 2) {
            return new SetFct(arguments);
        } else {
            throw new IllegalArgumentException("unable to parse function: " + fctName + " expects 2 args.");
        }
    }

    public SetFct(JvmOnExprNode[] arguments) {
        super(fctName, arguments);
    }

    public static void doSetVar(JvmOnExprNodeEvalContext context, String name, Object value) {
        context.setVar(name, value);
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        JvmOnExprNode a1 = getArgument(0);
        String name = a1 instanceof JvmOnExprId ? ((JvmOnExprId) a1).get() : String.valueOf(context.evaluate(a1));
        Object value = context.evaluate(getArgument(1));
        doSetVar(context, name, value);
        return value;
    }
}
