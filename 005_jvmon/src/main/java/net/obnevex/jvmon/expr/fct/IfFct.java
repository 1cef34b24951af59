package net.obnevex.jvmon.expr.fct;

import net.obnevex.jvmon.api.expr.JvmOnExprFct;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.util.JvmOnUtils;

/**
 * if(condition, then[, else]): only the chosen branch is evaluated. Only a Boolean true (or the
 * text "true") selects then; without else the result is then null.
 */
public class IfFct extends JvmOnExprFct {
    private static final String fctName = "if";

    /**
     * Two or three arguments are accepted; any other count fails when the expression is built.
     */
    public static IfFct create(JvmOnExprNode[] arguments) {
        if (arguments.length == 2 || arguments.length == 3) {
            return new IfFct(arguments);
        } else {
            throw new IllegalArgumentException("unable to parse function: " + fctName + " expects 2 or 3 args.");
        }
    }

    public IfFct(JvmOnExprNode[] arguments) {
        super(fctName, arguments);
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        if (JvmOnUtils.convertToBoolean(context.evaluate(getArgument(0)))) {
            return context.evaluate(getArgument(1));
        }
        return arguments.length == 3 ? context.evaluate(getArgument(2)) : null;
    }
}
