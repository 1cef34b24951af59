package net.obnevex.jvmon.expr;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.expr.JvmOnExprId;
import net.obnevex.nuts.util.NOptional;

/**
 * Helper for common operations in JvmOn. Mainly used internally.
 *
 */
public class JvmOnExprHelper {

    /**
     * convert any unknown object that could be transformed into a NamePath into
     * an optional instance of NamePath
     *
     * @param any object that can be converted to a NamePath
     * @return Optional nullable resulting Optional instance. Never null but
     * result could be Empty meaning that the conversion was not performed
     * successfully
     */
    public static  NOptional<NamePath> ofNamePath(Object any) {
        // Checked in this order, first match wins. Null and other types fail every instanceof and
        // end in the named empty result.
        if (any instanceof NamePath) {
            return NOptional.of((NamePath) any);
        }
        if (any instanceof JvmOnExprId) {
            return NOptional.of(NamePath.parse(((JvmOnExprId) any).get()));
        }
        if (any instanceof String) {
            return NOptional.of(NamePath.parse((String) any));
        }
        return NOptional.ofNamedEmpty("NamePath from " + any);

    }
}
