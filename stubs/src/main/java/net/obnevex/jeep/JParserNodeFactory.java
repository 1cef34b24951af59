// Stand-in for the outside jeep library (not the real library): builds the tree nodes while
// parsing.
package net.obnevex.jeep;

import java.util.List;

import net.obnevex.jeep.core.nodes.JNodeTokens;

public interface JParserNodeFactory<T> {
    T createIdentifierNode(String name, JNodeTokens nodeTokens);

    T createLiteralNode(Object literal, JNodeTokens nodeTokens);

    /**
     * (a, b)
     */
    T createParsNode(List<T> children, JNodeTokens nodeTokens);

    /**
     * [a, b]
     */
    T createBracketsNode(List<T> children, JNodeTokens nodeTokens);

    T createPrefixUnaryOperatorNode(JToken op, T child, JNodeTokens nodeTokens);

    /**
     * base[index]: index is the brackets node.
     */
    T createPostfixBracketsNode(T base, T index, JNodeTokens nodeTokens);

    /**
     * base(args): args is the pars node.
     */
    T createPostfixParenthesisNode(T base, T args, JNodeTokens nodeTokens);

    T createBinaryOperatorNode(JToken op, T left, T right, JNodeTokens nodeTokens);
}
