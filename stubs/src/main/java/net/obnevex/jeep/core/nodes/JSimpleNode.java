// Stand-in for the outside jeep library (not the real library): the node made when no node
// factory is set. Its arguments by kind: Identifier [name], Literal [value], BinaryOperator
// [op token, left, right], PrefixUnaryOperator [op token, child], Pars and Brackets the children
// (a JSimpleNode[]), PostfixParenthesis [callee, Pars], PostfixBrackets [base, Brackets].
package net.obnevex.jeep.core.nodes;

import java.util.Arrays;

import net.obnevex.jeep.JNode;

public class JSimpleNode implements JNode {
    private final String nodeTypeName;
    private final Object[] arguments;

    public JSimpleNode(String nodeTypeName, Object... arguments) {
        this.nodeTypeName = nodeTypeName;
        this.arguments = arguments;
    }

    public String getNodeTypeName() {
        return nodeTypeName;
    }

    public Object getArgument(int index) {
        return arguments[index];
    }

    public Object[] getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return nodeTypeName + Arrays.toString(arguments);
    }
}
