// Stand-in for the outside jeep library (not the real library): the variables of one scope.
package net.obnevex.jeep;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class JVars {
    private final JVars parent;
    private final Map<String, JVar> vars = new HashMap<>();

    public JVars(JVars parent) {
        this.parent = parent;
    }

    public JVar declareVar(String name, Class<?> type, Object value) {
        if (vars.containsKey(name)) {
            throw new IllegalArgumentException("var already declared: " + name);
        }
        JVar v = new JVar(name, type, value);
        vars.put(name, v);
        return v;
    }

    /**
     * The variable of this scope or of a parent scope, or null when undeclared.
     */
    public JVar get(String name) {
        JVar v = vars.get(name);
        if (v == null && parent != null) {
            return parent.get(name);
        }
        return v;
    }

    public void setValue(String name, Object value, JInvokeContext context) {
        JVar v = get(name);
        if (v == null) {
            throw new NoSuchElementException("var not declared: " + name);
        }
        v.setValue(value, context);
    }
}
