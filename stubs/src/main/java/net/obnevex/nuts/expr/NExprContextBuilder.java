// Stand-in for the outside nuts library (not the real library): builds an expression context.
package net.obnevex.nuts.expr;

import java.util.ArrayList;
import java.util.List;

public class NExprContextBuilder {
    private final List<NExprVarResolver> resolvers = new ArrayList<>();

    public static NExprContextBuilder of() {
        return new NExprContextBuilder();
    }

    /**
     * Resolvers are asked in the order they were declared.
     */
    public NExprContextBuilder declareVars(NExprVarResolver resolver) {
        resolvers.add(resolver);
        return this;
    }

    public NExprMutableContext buildMutable() {
        return new NExprMutableContext(new ArrayList<>(resolvers));
    }
}
