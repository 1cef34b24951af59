/*
 * The "concat" expression function. It folds its evaluated arguments left to right through
 * doConcat. Plain values are joined as text, but once a JvmOnParam enters the fold, the running
 * result becomes a parameter path built with resolve.
 */
package net.obnevex.jvmon.expr.fct;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.expr.JvmOnExprFct;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;

public class ConcatFct extends JvmOnExprFct {
    public static ConcatFct create(JvmOnExprNode[] arguments) {
        return new ConcatFct(arguments);
    }

    public ConcatFct(JvmOnExprNode[] arguments) {
        super("concat", arguments);
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        // Starting from null lets the first argument pass through unchanged; with zero arguments
        // the function returns null.
        Object v = null;
        for (Object argument : arguments) {
            Object e = context.evaluate((JvmOnExprNode) argument);
            v = doConcat(v, e);
        }
        return v;
    }

    /**
     * A null on either side is skipped rather than appended, so concat("a", null, "b") yields
     * "ab", not "anullb".
     */
    private Object doConcat(Object v, Object e) {
        if (v == null) {
            return e;
        }
        if (e == null) {
            return v;
        }
        // Once either side is a JvmOnParam the result is a JvmOnParam. The other side is resolved as
        // is if it is a path or String, otherwise stringified first.
        if (v instanceof JvmOnParam) {
            if (e instanceof String) {
                return ((JvmOnParam) v).resolve((String) e);
            } else if (e instanceof JvmOnParam) {
                return ((JvmOnParam) v).resolve((JvmOnParam) e);
            } else {
                return ((JvmOnParam) v).resolve(String.valueOf(e));
            }
        } else if (e instanceof JvmOnParam) {
            if (v instanceof String) {
                // Parsing the left string lets a text prefix combine with a parameter while the
                // result stays a JvmOnParam.
                return JvmOnParam.parse((String) v).resolve((JvmOnParam) e);
            } else {
                return JvmOnParam.parse(String.valueOf(v)).resolve((JvmOnParam) e);
            }
        } else {
            // With no parameters involved, values are stringified and joined, e.g. "heap" and 2
            // give "heap2".
            return String.valueOf(v) + String.valueOf(e);
        }
    }
}
