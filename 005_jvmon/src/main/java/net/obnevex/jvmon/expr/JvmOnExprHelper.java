package net.obnevex.jvmon.expr;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.expr.JvmOnExprId;
import net.obnevex.nuts.util.NOptional;

/**
 * Helper for common operations in JvmOn. Mainly used internally.
 *
 */
public class JvmOnExprHelper {

    /**
     * convert any unknown object that could be transformed into a JvmOnParam into
     * an optional instance of JvmOnParam
     *
     * @param any object that can be converted to a JvmOnParam
     * @return Optional nullable resulting Optional instance. Never null but
     * result could be Empty meaning that the conversion was not performed
     * successfully
     */
    public static  NOptional<JvmOnParam> ofNamePath(Object any) {
        // Checked in this order, first match wins. Null and other types fail every instanceof and
        // end in the named empty result.
        if (any instanceof JvmOnParam) {
            return NOptional.of((JvmOnParam) any);
        }
        if (any instanceof JvmOnExprId) {
            return NOptional.of(JvmOnParam.parse(((JvmOnExprId) any).get()));
        }
        if (any instanceof String) {
            return NOptional.of(JvmOnParam.parse((String) any));
        }
        return NOptional.ofNamedEmpty("JvmOnParam from " + any);

    }
}
