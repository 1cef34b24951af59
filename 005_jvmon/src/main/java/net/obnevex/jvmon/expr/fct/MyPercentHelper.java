/*
 * The factory for "percent". It chooses an implementation by argument count and by whether every
 * argument is a literal id or string. When all are literal, the paths are built once and held by
 * MyPercentStaticFct. Otherwise a variant that evaluates its arguments at each call is returned.
 */
package net.obnevex.jvmon.expr.fct;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.expr.JvmOnExprFct;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;

public class MyPercentHelper {
    public static JvmOnExprFct create(JvmOnExprNode[] arguments) {
        String fctName = "percent";
        if (arguments.length == 3) {
            JvmOnExprNode a1 = arguments[0];
            JvmOnExprNode a2 = arguments[1];
            JvmOnExprNode a3 = arguments[2];
            if (a1.isIdOrString(false) && a2.isIdOrString(false) && a3.isIdOrString(false)) {
                // With three literals such as mem, used, max, the paths mem.used and mem.max are
                // fixed here.
                JvmOnParam aa = JvmOnParam.parse(a1.getIdOrString() + "." + a2.getIdOrString());
                JvmOnParam bb = JvmOnParam.parse(a1.getIdOrString() + "." + a3.getIdOrString());
                return new MyPercentStaticFct(fctName, arguments, aa, bb);
            } else {
                return new MyPercentBaseFct3(fctName, arguments);
            }
        } else if (arguments.length == 2) {
            JvmOnExprNode a1 = arguments[0];
            JvmOnExprNode a2 = arguments[1];
            if (a1.isIdOrString(false) && a2.isIdOrString(false)) {
                JvmOnParam aa = JvmOnParam.parse(a1.getIdOrString());
                JvmOnParam bb = JvmOnParam.parse(a2.getIdOrString());
                return new MyPercentStaticFct(fctName, arguments, aa, bb);
            } else {
                return new MyPercentBaseFct2b(fctName, arguments);
            }
        } else {
            // Any argument count other than 2 or 3 fails at parse time.
            throw new IllegalArgumentException("unable to parse function: " + fctName + " expects 2 or 3 args.");
        }
    }
}
