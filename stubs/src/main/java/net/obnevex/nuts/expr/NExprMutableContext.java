// Stand-in for the outside nuts library (not the real library): parses and evaluates
// expressions such as "value > 10 && path != 'x'" or "data.token" over the declared variables.
// Literals: numbers, 'strings', "strings", true, false, null. Operators: . (dotted name or member
// of a Map),
// ! and - (prefix), * / %, + -, < <= > >=, == !=, &&, ||, and (...) for grouping. The parsing
// uses the jeep stand-in.
package net.obnevex.nuts.expr;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.obnevex.jeep.JParserNodeFactory;
import net.obnevex.jeep.JToken;
import net.obnevex.jeep.JTokenConfig;
import net.obnevex.jeep.Jeep;
import net.obnevex.jeep.core.DefaultJParser;
import net.obnevex.jeep.core.DefaultJeep;
import net.obnevex.jeep.core.nodes.JNodeTokens;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NOptional;

public class NExprMutableContext implements NExprContext {
    private final List<NExprVarResolver> resolvers;
    private final Jeep jeep = new DefaultJeep();

    NExprMutableContext(List<NExprVarResolver> resolvers) {
        this.resolvers = resolvers;
        JTokenConfig c = jeep.tokens().config().builder();
        c.setParseDoubleQuotesString(true);
        c.setParseSimpleQuotesString(true);
        c.setParseIntNumber(true);
        jeep.tokens().setConfig(c);
        jeep.operators().declareBinaryOperator(".", 1);
        jeep.operators().declareBinaryOperators("<", ">", "<=", ">=", "==", "!=", "&&", "||");
        jeep.parsers().setFactory((tokenizer, unit, context) -> new DefaultJParser(tokenizer, unit, context, new NodeFactory()));
    }

    @Override
    public NOptional<NExprVar> getVar(String name) {
        for (NExprVarResolver r : resolvers) {
            NOptional<NExprVar> v = r.getVar(name, this);
            if (v != null && v.isPresent()) {
                return v;
            }
        }
        return NOptional.ofNamedEmpty("var " + name);
    }

    /**
     * An error result (not an exception) when the text does not parse.
     */
    public NOptional<NExprNode> parse(String expression) {
        try {
            return NOptional.of(((Node) jeep.parsers().of(expression).parse()).node);
        } catch (RuntimeException e) {
            return NOptional.ofError(NMsg.ofPlain("invalid expression " + expression + ": " + e.getMessage()));
        }
    }

    public NExprTemplate ofTemplate() {
        return new NExprTemplate(this, "${", "}");
    }

    /**
     * Wraps a node so that the jeep parser can return it.
     */
    private static class Node implements net.obnevex.jeep.JNode {
        final NExprNode node;
        final String identifier;

        Node(NExprNode node, String identifier) {
            this.node = node;
            this.identifier = identifier;
        }
    }

    private interface Fct {
        Object eval(NExprContext c);
    }

    private static Node node(Fct f) {
        return new Node(c -> NOptional.ofNullable(f.eval(c)), null);
    }

    private static Object value(Node n, NExprContext c) {
        return n.node.eval(c).orNull();
    }

    private static class NodeFactory implements JParserNodeFactory<Node> {
        @Override
        public Node createIdentifierNode(String name, JNodeTokens nodeTokens) {
            switch (name) {
                case "true":
                    return node(c -> true);
                case "false":
                    return node(c -> false);
                case "null":
                    return node(c -> null);
            }
            return new Node(c -> {
                NOptional<NExprVar> v = c.getVar(name);
                return v.isPresent() ? NOptional.ofNullable(v.get().get(name, c)) : NOptional.ofNamedEmpty("var " + name);
            }, name);
        }

        @Override
        public Node createLiteralNode(Object literal, JNodeTokens nodeTokens) {
            return node(c -> literal);
        }

        @Override
        public Node createParsNode(List<Node> children, JNodeTokens nodeTokens) {
            if (children.size() != 1) {
                throw new IllegalArgumentException("expected one expression in (...)");
            }
            return children.get(0);
        }

        @Override
        public Node createBracketsNode(List<Node> children, JNodeTokens nodeTokens) {
            throw new IllegalArgumentException("unsupported [...]");
        }

        @Override
        public Node createPrefixUnaryOperatorNode(JToken op, Node child, JNodeTokens nodeTokens) {
            switch (op.image) {
                case "!":
                    return node(c -> !truthy(value(child, c)));
                case "-":
                    return node(c -> arithmetic("-", 0, value(child, c)));
            }
            throw new IllegalArgumentException("unsupported operator " + op.image);
        }

        @Override
        public Node createPostfixBracketsNode(Node base, Node index, JNodeTokens nodeTokens) {
            throw new IllegalArgumentException("unsupported [...]");
        }

        @Override
        public Node createPostfixParenthesisNode(Node base, Node args, JNodeTokens nodeTokens) {
            throw new IllegalArgumentException("unsupported function call");
        }

        @Override
        public Node createBinaryOperatorNode(JToken op, Node left, Node right, JNodeTokens nodeTokens) {
            switch (op.image) {
                case ".": {
                    if (right.identifier == null) {
                        throw new IllegalArgumentException("expected a name after '.'");
                    }
                    // "a.b" is first the variable named "a.b" (e.g. a system property), else the
                    // entry "b" of the map in variable "a".
                    String dotted = left.identifier == null ? null : left.identifier + "." + right.identifier;
                    return new Node(c -> {
                        if (dotted != null) {
                            NOptional<NExprVar> v = c.getVar(dotted);
                            Object whole = v.isPresent() ? v.get().get(dotted, c) : null;
                            if (whole != null) {
                                return NOptional.of(whole);
                            }
                        }
                        Object o = value(left, c);
                        return NOptional.ofNullable(o instanceof Map ? ((Map<?, ?>) o).get(right.identifier) : null);
                    }, dotted);
                }
                case "&&":
                    return node(c -> truthy(value(left, c)) && truthy(value(right, c)));
                case "||":
                    return node(c -> truthy(value(left, c)) || truthy(value(right, c)));
                case "==":
                    return node(c -> equal(value(left, c), value(right, c)));
                case "!=":
                    return node(c -> !equal(value(left, c), value(right, c)));
                case "<":
                case "<=":
                case ">":
                case ">=":
                    return node(c -> {
                        Object a = value(left, c);
                        Object b = value(right, c);
                        if (a == null || b == null) {
                            return false;
                        }
                        int r = compare(a, b);
                        return op.image.equals("<") ? r < 0 : op.image.equals("<=") ? r <= 0 : op.image.equals(">") ? r > 0 : r >= 0;
                    });
                case "+":
                    return node(c -> {
                        Object a = value(left, c);
                        Object b = value(right, c);
                        return a instanceof String || b instanceof String ? String.valueOf(a) + b : arithmetic("+", a, b);
                    });
                case "-":
                case "*":
                case "/":
                case "%":
                    return node(c -> arithmetic(op.image, value(left, c), value(right, c)));
            }
            throw new IllegalArgumentException("unsupported operator " + op.image);
        }
    }

    private static boolean truthy(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof String) {
            return Boolean.parseBoolean((String) o);
        }
        return o != null;
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof BigInteger) {
            return new BigDecimal((BigInteger) o);
        }
        if (o instanceof Double || o instanceof Float) {
            return BigDecimal.valueOf(((Number) o).doubleValue());
        }
        if (o instanceof Number) {
            return BigDecimal.valueOf(((Number) o).longValue());
        }
        if (o instanceof String) {
            try {
                return new BigDecimal(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Numbers (or numeric texts against a number) compare by value, other values by text.
     */
    private static int compare(Object a, Object b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Objects.equals(a, b) || compare(a, b) == 0;
    }

    /**
     * Whole numbers stay whole (a Long), except for a division that leaves a remainder.
     */
    private static Object arithmetic(String op, Object a, Object b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x == null || y == null) {
            throw new IllegalArgumentException("not a number: " + (x == null ? a : b));
        }
        BigDecimal r;
        switch (op) {
            case "+": r = x.add(y); break;
            case "-": r = x.subtract(y); break;
            case "*": r = x.multiply(y); break;
            case "/": r = x.divide(y, MathContext.DECIMAL64); break;
            default: r = x.remainder(y);
        }
        if (r.signum() == 0 || r.stripTrailingZeros().scale() <= 0) {
            return r.longValue();
        }
        return r.doubleValue();
    }
}
