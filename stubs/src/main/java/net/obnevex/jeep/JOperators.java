// Stand-in for the outside jeep library (not the real library): the operator table. Arithmetic
// and ":=" are declared from the start, as are the prefix operators - + ! ~.
package net.obnevex.jeep;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class JOperators {
    private final Map<String, Integer> binary = new HashMap<>();
    private final Set<String> prefix = new HashSet<>(Arrays.asList("-", "+", "!", "~"));

    public JOperators() {
        declareBinaryOperators("+", "-", "*", "/", "%", ":=");
    }

    public void declareBinaryOperator(String op, int precedence) {
        binary.put(op, precedence);
    }

    public void declareBinaryOperators(String... ops) {
        for (String op : ops) {
            declareBinaryOperator(op, JOperatorPrecedences.getDefaultPrecedence(JOperator.infix(op)));
        }
    }

    public void declareBinaryOperators(int precedence, String... ops) {
        for (String op : ops) {
            declareBinaryOperator(op, precedence);
        }
    }

    /**
     * Precedence of a binary operator, or null if the text is none.
     */
    public Integer getBinaryPrecedence(String op) {
        return binary.get(op);
    }

    public boolean isPrefixOperator(String op) {
        return prefix.contains(op);
    }

    public Set<String> images() {
        Set<String> all = new LinkedHashSet<>(binary.keySet());
        all.addAll(prefix);
        return all;
    }
}
