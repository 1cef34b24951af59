/*
 * The one-argument "formatFrequency" function. It converts its argument to a long through NLiteral
 * and formats it with JvmOnUtils.FREQUENCY_FORMATTER. create rejects any other argument count.
 */
package net.obnevex.jvmon.expr.fct;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.expr.JvmOnExprFct;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.nuts.util.NLiteral;

public class FormatFrequencyFct extends JvmOnExprFct {
    private static final String fctName = "formatFrequency";


    public static FormatFrequencyFct create(JvmOnExprNode[] arguments) {
        if (arguments.length == 1) {
            return new FormatFrequencyFct(arguments);
        } else {
            throw new IllegalArgumentException("unable to parse function: " + fctName + " expects 1 args.");
        }
    }

    public FormatFrequencyFct(JvmOnExprNode[] arguments) {
        super(fctName, arguments);
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        JvmOnExprNode a1 = getArgument(0);
        Object e = context.evaluate(a1);
        // A parameter argument is dereferenced through GetFct before conversion, so a path yields
        // its current value.
        if (e instanceof JvmOnParam) {
            e = context.evaluate(GetFct.createOf((JvmOnParam) e));
        }
        // Unreadable or missing values are formatted as 0.
        long lng = NLiteral.of(e).asLong().orElse(0L);
        return JvmOnUtils.FREQUENCY_FORMATTER.format(lng);
    }

}
