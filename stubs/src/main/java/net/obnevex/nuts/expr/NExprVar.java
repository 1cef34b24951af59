// Stand-in for the outside nuts library (not the real library): a variable, asked for its value
// by name.
package net.obnevex.nuts.expr;

import java.util.function.Function;

public interface NExprVar {
    Object get(String name, NExprContext context);

    /**
     * A read-only variable whose value for a name is values.apply(name), read at each access.
     */
    static NExprVar ofConsts(Function<String, Object> values) {
        return (name, context) -> values == null ? null : values.apply(name);
    }
}
