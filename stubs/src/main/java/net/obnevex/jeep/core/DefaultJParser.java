// Stand-in for the outside jeep library (not the real library): precedence-climbing parser.
// Grammar: expr := unary (binop expr)*; unary := prefixop unary | primary postfix*;
// primary := literal | identifier | '(' list ')' | '[' list ']'; postfix := '(' list ')' | '[' list ']'.
package net.obnevex.jeep.core;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.jeep.JCompilationUnit;
import net.obnevex.jeep.JContext;
import net.obnevex.jeep.JNode;
import net.obnevex.jeep.JParser;
import net.obnevex.jeep.JParserNodeFactory;
import net.obnevex.jeep.JToken;
import net.obnevex.jeep.JTokenizer;
import net.obnevex.jeep.core.nodes.JNodeTokens;
import net.obnevex.jeep.core.nodes.JSimpleNode;

public class DefaultJParser implements JParser {
    private final JTokenizer tokenizer;
    private final JCompilationUnit compilationUnit;
    private final JParserNodeFactory<Object> factory;

    /**
     * With a null node factory the tree is made of JSimpleNode.
     */
    @SuppressWarnings("unchecked")
    public DefaultJParser(JTokenizer tokenizer, JCompilationUnit compilationUnit, JContext context, JParserNodeFactory<?> nodeFactory) {
        this.tokenizer = tokenizer;
        this.compilationUnit = compilationUnit;
        this.factory = (JParserNodeFactory<Object>) (nodeFactory == null ? new SimpleNodeFactory() : nodeFactory);
    }

    @Override
    public JNode parse() {
        if (tokenizer.peek().ttype == JToken.TT_EOF) {
            throw new IllegalArgumentException("empty expression");
        }
        Object node = parseBinary(Integer.MAX_VALUE);
        JToken t = tokenizer.peek();
        if (t.ttype != JToken.TT_EOF) {
            throw error("unexpected '" + t + "'", t);
        }
        return (JNode) node;
    }

    private IllegalArgumentException error(String message, JToken t) {
        return new IllegalArgumentException(message + " at " + t.pos + " in: " + compilationUnit.getSource());
    }

    private boolean isSymbol(JToken t, String image) {
        return (t.ttype == JToken.TT_OPERATOR || t.ttype == JToken.TT_SEPARATOR) && t.image.equals(image);
    }

    /**
     * Reads an expression whose binary operators all have a precedence of at most limit (smaller
     * binds tighter). ":=" groups to the right, the others to the left.
     */
    private Object parseBinary(int limit) {
        Object left = parseUnary();
        while (true) {
            JToken op = tokenizer.peek();
            if (op.ttype != JToken.TT_OPERATOR && op.ttype != JToken.TT_SEPARATOR) {
                return left;
            }
            Integer p = tokenizer.getOperators().getBinaryPrecedence(op.image);
            if (p == null || p > limit) {
                return left;
            }
            tokenizer.next();
            Object right = parseBinary(op.image.equals(":=") ? p : p - 1);
            left = factory.createBinaryOperatorNode(op, left, right, new JNodeTokens(op));
        }
    }

    private Object parseUnary() {
        JToken t = tokenizer.peek();
        if (t.ttype == JToken.TT_OPERATOR && tokenizer.getOperators().isPrefixOperator(t.image)) {
            tokenizer.next();
            return factory.createPrefixUnaryOperatorNode(t, parseUnary(), new JNodeTokens(t));
        }
        Object node = parsePrimary();
        while (true) {
            JToken n = tokenizer.peek();
            if (isSymbol(n, "(")) {
                node = factory.createPostfixParenthesisNode(node, factory.createParsNode(parseList(")"), new JNodeTokens(n)), new JNodeTokens(n));
            } else if (isSymbol(n, "[")) {
                node = factory.createPostfixBracketsNode(node, factory.createBracketsNode(parseList("]"), new JNodeTokens(n)), new JNodeTokens(n));
            } else {
                return node;
            }
        }
    }

    private Object parsePrimary() {
        JToken t = tokenizer.next();
        switch (t.ttype) {
            case JToken.TT_STRING:
            case JToken.TT_NUMBER:
                return factory.createLiteralNode(t.value, new JNodeTokens(t));
            case JToken.TT_IDENTIFIER:
                return factory.createIdentifierNode(t.image, new JNodeTokens(t));
        }
        if (isSymbol(t, "(")) {
            return factory.createParsNode(parseListAfter(")"), new JNodeTokens(t));
        }
        if (isSymbol(t, "[")) {
            return factory.createBracketsNode(parseListAfter("]"), new JNodeTokens(t));
        }
        throw error(t.ttype == JToken.TT_EOF ? "unexpected end" : "unexpected '" + t + "'", t);
    }

    private List<Object> parseList(String close) {
        tokenizer.next();
        return parseListAfter(close);
    }

    /**
     * Comma separated expressions up to the closing text, which is consumed.
     */
    private List<Object> parseListAfter(String close) {
        List<Object> items = new ArrayList<>();
        if (isSymbol(tokenizer.peek(), close)) {
            tokenizer.next();
            return items;
        }
        while (true) {
            items.add(parseBinary(Integer.MAX_VALUE));
            JToken t = tokenizer.next();
            if (isSymbol(t, close)) {
                return items;
            }
            if (!isSymbol(t, ",")) {
                throw error("expected ',' or '" + close + "' but got '" + t + "'", t);
            }
        }
    }

    private static class SimpleNodeFactory implements JParserNodeFactory<JSimpleNode> {
        @Override
        public JSimpleNode createIdentifierNode(String name, JNodeTokens nodeTokens) {
            return new JSimpleNode("Identifier", name);
        }

        @Override
        public JSimpleNode createLiteralNode(Object literal, JNodeTokens nodeTokens) {
            return new JSimpleNode("Literal", literal);
        }

        @Override
        public JSimpleNode createParsNode(List<JSimpleNode> children, JNodeTokens nodeTokens) {
            return new JSimpleNode("Pars", (Object[]) children.toArray(new JSimpleNode[0]));
        }

        @Override
        public JSimpleNode createBracketsNode(List<JSimpleNode> children, JNodeTokens nodeTokens) {
            return new JSimpleNode("Brackets", (Object[]) children.toArray(new JSimpleNode[0]));
        }

        @Override
        public JSimpleNode createPrefixUnaryOperatorNode(JToken op, JSimpleNode child, JNodeTokens nodeTokens) {
            return new JSimpleNode("PrefixUnaryOperator", op, child);
        }

        @Override
        public JSimpleNode createPostfixBracketsNode(JSimpleNode base, JSimpleNode index, JNodeTokens nodeTokens) {
            return new JSimpleNode("PostfixBrackets", base, index);
        }

        @Override
        public JSimpleNode createPostfixParenthesisNode(JSimpleNode base, JSimpleNode args, JNodeTokens nodeTokens) {
            return new JSimpleNode("PostfixParenthesis", base, args);
        }

        @Override
        public JSimpleNode createBinaryOperatorNode(JToken op, JSimpleNode left, JSimpleNode right, JNodeTokens nodeTokens) {
            return new JSimpleNode("BinaryOperator", op, left, right);
        }
    }
}
