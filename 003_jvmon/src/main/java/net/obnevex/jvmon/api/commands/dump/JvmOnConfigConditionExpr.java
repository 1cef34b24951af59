/*
 * Describes a condition of type EXPR: a message, an expression and its repeat variants, two
 * variable maps, a forced value, a duration, a severity and an optional enabled flag. revalidate,
 * clone and copyFrom each call the superclass version first and then handle this class's own
 * fields. toString renders the fields as readable text, copy returns a duplicate with its own
 * maps, and copyFrom overwrites this condition's fields from another one.
 */
package net.obnevex.jvmon.api.commands.dump;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.obnevex.jvmon.api.util.JvmOnUtils;

public class JvmOnConfigConditionExpr extends JvmOnConfigCondition implements Cloneable {

    public String msg;
    public Map<String, String> vars;
    public String forceValue;
    public String expr;
    public String repeatExpr;
    public String forDuration;
    public String severity;
    public String repeatExprVar;
    public Map<String, String> repeatExprVars;
    public Boolean enabled;

    public JvmOnConfigConditionExpr() {
        super(JvmOnConfigConditionType.EXPR);
    }

    @Override
    public boolean isEnabled() {
        // A null flag counts as enabled, so only an explicit false turns the condition off.
        return enabled == null || enabled;
    }

    @Override
    public String toString() {
        // Strings are quoted through JvmOnUtils.charLit1. expr, repeatExpr and repeatExprVar are
        // left out when null or empty, and the maps are left out when null. id and msg are always
        // shown.
        StringBuilder sb = new StringBuilder("ConfigCondition{");
        sb.append("id=").append(id == null ? "null" : "'" + id + "'");
        if (vars != null) {
            sb.append(", vars=").append(vars.entrySet().stream().map(
                    x -> JvmOnUtils.entry(JvmOnUtils.charLit1(x.getKey()), JvmOnUtils.charLit1(x.getValue()))
            ).collect(Collectors.toList()));
        }
        sb.append(", msg=").append(JvmOnUtils.charLit1(msg));
        if (expr != null && !expr.isEmpty()) {
            sb.append(", expr=").append(JvmOnUtils.charLit1(expr));
        }
        if (repeatExpr != null && !repeatExpr.isEmpty()) {
            sb.append(", repeatExpr=").append(JvmOnUtils.charLit1(repeatExpr));
        }
        if (repeatExprVar != null && !repeatExprVar.isEmpty()) {
            sb.append(", repeatExprVar=").append(JvmOnUtils.charLit1(repeatExprVar));
        }
        if (repeatExprVars != null) {
            sb.append(", repeatExprVars=").append(repeatExprVars.entrySet().stream().map(
                    x -> JvmOnUtils.entry(JvmOnUtils.charLit1(x.getKey()), JvmOnUtils.charLit1(x.getValue()))
            ).collect(Collectors.toList()));
        }
        // forceValue is appended as it is, without charLit1.
        if (forceValue != null) {
            sb.append(", expr=").append(forceValue);
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    protected JvmOnConfigConditionExpr clone() {
        // The superclass clone declares no checked exception, so no try block is needed. The two
        // maps are copied into LinkedHashMaps, which keep the source's iteration order.
        JvmOnConfigConditionExpr u = (JvmOnConfigConditionExpr) super.clone();
        if (u.vars != null) {
            u.vars = new LinkedHashMap<>(vars);
        }
        if (u.repeatExprVars != null) {
            u.repeatExprVars = new LinkedHashMap<>(repeatExprVars);
        }
        return u;
    }

    @Override
    public JvmOnConfigConditionExpr copy() {
        return clone();
    }

    @Override
    public void revalidate() {
        super.revalidate();
        // Only vars gets a default here, so repeatExprVars may still be null after revalidate.
        if (this.vars == null) {
            this.vars = new HashMap<>();
        }
    }

    @Override
    public void copyFrom(JvmOnConfigCondition other) {
        // A null source leaves this condition unchanged, and a source of another condition type
        // only goes through the superclass copy. The maps are copied rather than shared, and a
        // null map in the source becomes an empty HashMap here.
        if (other != null) {
            super.copyFrom(other);
            if (other instanceof JvmOnConfigConditionExpr) {
                JvmOnConfigConditionExpr other2 = (JvmOnConfigConditionExpr) other;
                this.msg = other2.msg;
                this.vars = other2.vars == null ? new HashMap<>() : new LinkedHashMap<>(other2.vars);

                this.repeatExprVars = other2.repeatExprVars == null ? new HashMap<>() : new LinkedHashMap<>(other2.repeatExprVars);

                this.forceValue = other2.forceValue;
                this.expr = other2.expr;
                this.repeatExpr = other2.repeatExpr;
                this.repeatExprVar = other2.repeatExprVar;
                this.forDuration = other2.forDuration;
                this.severity = other2.severity;
            }
        }
    }

}
