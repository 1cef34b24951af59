/*
 * The one-argument "formatBytes" function. It turns its argument into a long and renders it with
 * JvmOnUtils.BYTES_SIZE_FORMATTER. create rejects any other argument count at parse time.
 */
package net.obnevex.jvmon.expr.fct;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.expr.JvmOnExprFct;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.util.JvmOnUtils;

public class FormatBytesFct extends JvmOnExprFct {
    private static final String fctName = "formatBytes";


    public static FormatBytesFct create(JvmOnExprNode[] arguments) {
        if (arguments.length == 1) {
            return new FormatBytesFct(arguments);
        } else {
            throw new IllegalArgumentException("unable to parse function: " + fctName + " expects 1 args.");
        }
    }

    public FormatBytesFct(JvmOnExprNode[] arguments) {
        super(fctName, arguments);
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        JvmOnExprNode a1 = getArgument(0);
        Object e = context.evaluate(a1);
        // A JvmOnParam result is treated as a reference, and its value is fetched through GetFct.
        // This lets the argument be either a path or a literal number.
        if (e instanceof JvmOnParam) {
            e = context.evaluate(GetFct.createOf((JvmOnParam) e));
        }
        long lng = 0;
        // Numbers are truncated by longValue, so 1.9 becomes 1. Strings are trimmed and parsed.
        // Unparsable text, null and any other type all format as 0.
        if (e instanceof Number) {
            lng = ((Number) e).longValue();
        } else if (e instanceof String) {
            try {
                lng = Long.parseLong(((String) e).trim());
            } catch (NumberFormatException ex) {
                lng = 0;
            }
        } else {
            lng = 0;
        }
        return JvmOnUtils.BYTES_SIZE_FORMATTER.format(lng);
    }

}
