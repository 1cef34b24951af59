package net.obnevex.jvmon.expr.fct;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.expr.JvmOnExprFct;
import net.obnevex.jvmon.api.expr.JvmOnExprLiteral;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.nuts.util.NOptional;

/**
 * get(path): the value tracked for a parameter path. The argument gives a path (a loop variable
 * of findNamePathsAndVars) or a name ('heap.used'); a name set by set(..) gives that variable,
 * otherwise it is looked up like any variable of the context. Null when nothing is found.
 */
public class GetFct extends JvmOnExprFct {
    private static final String fctName = "get";

    /**
     * Exactly one argument is accepted; any other count fails when the expression is built.
     */
    public static GetFct create(JvmOnExprNode[] arguments) {
        if (arguments.length == 1) {
            return new GetFct(arguments);
        } else {
            throw new IllegalArgumentException("unable to parse function: " + fctName + " expects 1 args.");
        }
    }

    /**
     * A get of a path known in advance.
     */
    public static JvmOnExprNode createOf(JvmOnParam path) {
        return new GetFct(new JvmOnExprNode[]{new JvmOnExprLiteral(path)});
    }

    public GetFct(JvmOnExprNode[] arguments) {
        super(fctName, arguments);
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        Object e = context.evaluate(getArgument(0));
        if (e == null) {
            return null;
        }
        if (e instanceof JvmOnParam) {
            return context.getNamePathValue((JvmOnParam) e);
        }
        String name = String.valueOf(e);
        NOptional<Object> v = context.getVar(name);
        if (v.isPresent()) {
            return v.get();
        }
        return context.getAnyVar(name).orNull();
    }
}
