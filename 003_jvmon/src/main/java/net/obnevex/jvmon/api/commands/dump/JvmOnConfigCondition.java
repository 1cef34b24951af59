package net.obnevex.jvmon.api.commands.dump;

import java.util.Arrays;
import java.util.Map;

/**
 * Base of the trigger conditions of the config: an expression, a file of conditions to load, or
 * an and/or combination of other conditions. A missing enabled flag counts as enabled.
 */
public abstract class JvmOnConfigCondition implements Cloneable {

    public String id;
    public JvmOnConfigConditionType type;
    public JvmOnSourceRequiredSource[] requireSources;
    public Boolean enabled;

    protected JvmOnConfigCondition(JvmOnConfigConditionType type) {
        this.type = type;
    }

    /**
     * Expression condition with its message (msg may hold placeholders) and template variables.
     */
    public static JvmOnConfigCondition expr(String expr, String id, String msg, Map<String, String> vars, String forceValue) {
        JvmOnConfigConditionExpr c = new JvmOnConfigConditionExpr();
        c.expr = expr;
        c.id = id;
        c.msg = msg;
        c.vars = vars;
        c.forceValue = forceValue;
        return c;
    }

    public static JvmOnConfigCondition ofAnd(JvmOnConfigCondition... operands) {
        JvmOnConfigConditionAnd c = new JvmOnConfigConditionAnd();
        c.operands = operands;
        return c;
    }

    public static JvmOnConfigCondition ofOr(JvmOnConfigCondition... operands) {
        JvmOnConfigConditionOr c = new JvmOnConfigConditionOr();
        c.operands = operands;
        return c;
    }

    public static JvmOnConfigCondition ofOrAll(JvmOnConfigCondition... operands) {
        JvmOnConfigConditionOrAll c = new JvmOnConfigConditionOrAll();
        c.operands = operands;
        return c;
    }

    public JvmOnConfigConditionType type() {
        return type;
    }

    public boolean isEnabled() {
        return enabled == null || enabled;
    }

    /**
     * The copy has its own requireSources array; the sources themselves do not change and are
     * shared.
     */
    @Override
    protected JvmOnConfigCondition clone() {
        try {
            JvmOnConfigCondition c = (JvmOnConfigCondition) super.clone();
            if (c.requireSources != null) {
                c.requireSources = Arrays.copyOf(c.requireSources, c.requireSources.length);
            }
            return c;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public abstract JvmOnConfigCondition copy();

    /**
     * Copies the base fields of other (the type stays this condition's own).
     */
    public void copyFrom(JvmOnConfigCondition other) {
        if (other != null) {
            this.id = other.id;
            this.enabled = other.enabled;
            this.requireSources = other.requireSources == null ? null : Arrays.copyOf(other.requireSources, other.requireSources.length);
        }
    }

    /**
     * After this, requireSources is never null.
     */
    public void revalidate() {
        if (requireSources == null) {
            requireSources = new JvmOnSourceRequiredSource[0];
        }
    }
}
