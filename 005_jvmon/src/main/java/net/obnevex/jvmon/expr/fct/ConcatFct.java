package net.obnevex.jvmon.expr.fct;

import net.obnevex.jvmon.api.event.NamePath;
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
        // Left fold over the arguments. Null results are skipped, so no arguments or all nulls
        // give null, and a single non-null value comes back unconverted, e.g. a Long stays a Long.
        Object v = null;
        for (Object argument : arguments) {
            Object e = context.evaluate((JvmOnExprNode) argument);
            v = doConcat(v, e);
        }
        return v;
    }

    private Object doConcat(Object v, Object e) {
        if (v == null) {
            return e;
        }
        if (e == null) {
            return v;
        }
        // Once either side is a NamePath the result is a NamePath. The other side is resolved as
        // is if it is a path or String, otherwise stringified first.
        if (v instanceof NamePath) {
            if (e instanceof String) {
                return ((NamePath) v).resolve((String) e);
            } else if (e instanceof NamePath) {
                return ((NamePath) v).resolve((NamePath) e);
            } else {
                return ((NamePath) v).resolve(String.valueOf(e));
            }
        } else if (e instanceof NamePath) {
            if (v instanceof String) {
                return NamePath.parse((String) v).resolve((NamePath) e);
            } else {
                return NamePath.parse(String.valueOf(v)).resolve((NamePath) e);
            }
        } else {
            // Plain values join as text, e.g. "a" and 1 give "a1".
            return String.valueOf(v) + String.valueOf(e);
        }
    }
}
