// Stand-in for the outside nuts library (not the real library): finds the variable of a name.
package net.obnevex.nuts.expr;

import java.util.Map;

import net.obnevex.nuts.util.NOptional;

public interface NExprVarResolver {
    NOptional<NExprVar> getVar(String name, NExprContext context);

    /**
     * Variables are the keys of the map, read live: later changes to the map are seen.
     */
    static NExprVarResolver ofMap(Map<String, Object> map) {
        return (name, context) -> map.containsKey(name)
                ? NOptional.of(NExprVar.ofConsts(map::get))
                : NOptional.ofNamedEmpty("var " + name);
    }
}
