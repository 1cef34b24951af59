// Stand-in for the outside jeep library (not the real library): default binary precedences. A
// smaller number binds tighter: "a := b || c && d" groups as "a := (b || (c && d))".
package net.obnevex.jeep;

import java.util.HashMap;
import java.util.Map;

public class JOperatorPrecedences {
    private static final Map<String, Integer> DEFAULTS = new HashMap<>();

    static {
        for (String s : new String[]{"*", "/", "%"}) {
            DEFAULTS.put(s, 10);
        }
        DEFAULTS.put("+", 20);
        DEFAULTS.put("-", 20);
        for (String s : new String[]{"<", ">", "<=", ">="}) {
            DEFAULTS.put(s, 40);
        }
        DEFAULTS.put("==", 50);
        DEFAULTS.put("!=", 50);
        DEFAULTS.put("&&", 60);
        DEFAULTS.put("||", 70);
        DEFAULTS.put(":=", 100);
        DEFAULTS.put(";", 200);
    }

    public static int getDefaultPrecedence(JOperator op) {
        Integer p = DEFAULTS.get(op.image());
        if (p == null) {
            throw new IllegalArgumentException("no default precedence for operator " + op.image());
        }
        return p;
    }
}
