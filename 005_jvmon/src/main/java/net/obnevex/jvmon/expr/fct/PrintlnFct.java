/*
 * The "println" function. It writes all of its evaluated arguments to standard output, separated
 * by single spaces, and returns the same string.
 */
package net.obnevex.jvmon.expr.fct;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.jvmon.api.expr.JvmOnExprFct;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;

public class PrintlnFct extends JvmOnExprFct {
    public static PrintlnFct create(JvmOnExprNode[] arguments) {
        return new PrintlnFct(arguments);
    }

    public PrintlnFct(JvmOnExprNode[] arguments) {
        super("println", arguments);

    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        List<String> values = new ArrayList<>();
        for (JvmOnExprNode argument : getArguments()) {
            // String.valueOf renders a null result as "null". With no arguments, an empty line is
            // printed and an empty string returned.
            values.add(String.valueOf(context.evaluate(argument)));
        }
        String str = String.join(" ", values);
        System.out.println(str);
        return str;
    }

}
