// Stand-in for the outside nuts library (not the real library): where expressions find their
// variables.
package net.obnevex.nuts.expr;

import net.obnevex.nuts.util.NOptional;

public interface NExprContext {
    NOptional<NExprVar> getVar(String name);
}
