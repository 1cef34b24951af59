/*
 * The one-argument "formatDuration" function. It reads its argument as milliseconds and returns
 * the text of NDuration.ofMillis. create rejects any other argument count.
 */
package net.obnevex.jvmon.expr.fct;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.expr.JvmOnExprFct;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.nuts.time.NDuration;
import net.obnevex.nuts.util.NLiteral;

public class FormatDurationFct extends JvmOnExprFct {
    private static final String fctName = "formatDuration";


    public static FormatDurationFct create(JvmOnExprNode[] arguments) {
        if (arguments.length == 1) {
            return new FormatDurationFct(arguments);
        } else {
            throw new IllegalArgumentException("unable to parse function: " + fctName + " expects 1 args.");
        }
    }

    public FormatDurationFct(JvmOnExprNode[] arguments) {
        super(fctName, arguments);
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        JvmOnExprNode a1 = getArgument(0);
        Object e = context.evaluate(a1);
        // A parameter argument is dereferenced through GetFct, so both a path and a literal
        // millisecond count work.
        if (e instanceof JvmOnParam) {
            e = context.evaluate(GetFct.createOf((JvmOnParam) e));
        }
        // Values NLiteral cannot read as a long fall back to 0 milliseconds.
        long lng = NLiteral.of(e).asLong().orElse(0L);
        return NDuration.ofMillis(lng).toString();
    }

}
