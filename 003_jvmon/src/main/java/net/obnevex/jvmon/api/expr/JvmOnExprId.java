package net.obnevex.jvmon.api.expr;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.nuts.util.NOptional;

/**
 * A name: a variable set by the expression, else any variable of the context (tracked value of
 * that path, date, custom variable). An unknown name evaluates to null.
 */
public class JvmOnExprId implements JvmOnExprNode {
    private final String name;

    public JvmOnExprId(String name) {
        this.name = name;
    }

    public String get() {
        return name;
    }

    @Override
    public JvmOnExprType getType() {
        return JvmOnExprType.ID;
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        NOptional<Object> v = context.getVar(name);
        if (v.isPresent()) {
            return v.get();
        }
        return context.getAnyVar(name).orNull();
    }

    @Override
    public Object[] getArguments() {
        return new Object[0];
    }

    @Override
    public boolean isIdOrString(boolean unwrapPars) {
        return true;
    }

    @Override
    public String getIdOrString() {
        return name;
    }

    /**
     * A name that is no parameter path is never new.
     */
    @Override
    public boolean isUsingNewValue(ValuesTracker valuesTracker) {
        try {
            return valuesTracker.isNewValue(JvmOnParam.parse(name));
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
