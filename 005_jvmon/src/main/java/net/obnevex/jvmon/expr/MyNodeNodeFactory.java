/*
 * Turns the parser's callbacks into JvmOnExprNode trees, mapping identifiers, literals, groups,
 * indexing, function calls and operators to concrete node classes. Keyword identifiers become
 * boolean literals, and prefix operators are rewritten as binary nodes. Function calls are
 * resolved while parsing through JvmOnFctFactoryManager, so the finished tree holds function nodes
 * rather than names. Binary operators are chosen by their exact text, with aliases such as "=" and
 * "==" producing the same node class.
 */
package net.obnevex.jvmon.expr;

import java.util.Arrays;
import java.util.List;

import net.obnevex.jeep.JParserNodeFactory;
import net.obnevex.jeep.JToken;
import net.obnevex.jeep.core.nodes.JNodeTokens;
import net.obnevex.jeep.util.ListBuilder;
import net.obnevex.jvmon.api.expr.JvmOnExprFct;
import net.obnevex.jvmon.api.expr.JvmOnExprId;
import net.obnevex.jvmon.api.expr.JvmOnExprLiteral;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeBrackets;
import net.obnevex.jvmon.api.expr.JvmOnExprNodePars;
import net.obnevex.jvmon.api.expr.JvmOnIndexer;
import net.obnevex.jvmon.expr.op.AndBinOp;
import net.obnevex.jvmon.expr.op.AssignBinOp;
import net.obnevex.jvmon.expr.op.ColonBinOp;
import net.obnevex.jvmon.expr.op.DivBinOp;
import net.obnevex.jvmon.expr.op.EqBinOp;
import net.obnevex.jvmon.expr.op.GtBinOp;
import net.obnevex.jvmon.expr.op.GteBinOp;
import net.obnevex.jvmon.expr.op.LtBinOp;
import net.obnevex.jvmon.expr.op.LteBinOp;
import net.obnevex.jvmon.expr.op.MinusBinOp;
import net.obnevex.jvmon.expr.op.MulBinOp;
import net.obnevex.jvmon.expr.op.NeBinOp;
import net.obnevex.jvmon.expr.op.OrBinOp;
import net.obnevex.jvmon.expr.op.PlusBinOp;
import net.obnevex.nuts.util.NOptional;

public class MyNodeNodeFactory implements JParserNodeFactory<JvmOnExprNode> {
    /**
     * One manager per factory, and JvmOnTriggerExprParser creates a factory for each parser.
     */
    private JvmOnFctFactoryManager jvmOnFctFactoryManager = new JvmOnFctFactoryManager();

    @Override
    public JvmOnExprNode createIdentifierNode(String name, JNodeTokens nodeTokens) {
        // The keyword check is case-sensitive: "TRUE" becomes an identifier node.
        switch (name) {
            case "true": {
                return new JvmOnExprLiteral(true);
            }
            case "false": {
                return new JvmOnExprLiteral(false);
            }
        }
        return new JvmOnExprId(name);
    }

    @Override
    public JvmOnExprNode createLiteralNode(Object literal, JNodeTokens nodeTokens) {
        return new JvmOnExprLiteral(literal);
    }

    @Override
    public JvmOnExprNode createParsNode(List<JvmOnExprNode> children, JNodeTokens nodeTokens) {
        JvmOnExprNode[] array = children.toArray(new JvmOnExprNode[0]);
        return new JvmOnExprNodePars(array);
    }

    /**
     * "-x" is read as 0 - x and "!x" as x != true; any other prefix operator wraps the child in a
     * brackets node.
     */
    @Override
    public JvmOnExprNode createPrefixUnaryOperatorNode(JToken op, JvmOnExprNode child, JNodeTokens nodeTokens) {
        switch (op.image) {
            case "-": {
                return new MinusBinOp(new JvmOnExprLiteral(0), child);
            }
            case "!": {
                return new NeBinOp(new JvmOnExprLiteral(true), child);
            }
        }
        return new JvmOnExprNodeBrackets(child);
    }

    @Override
    public JvmOnExprNode createPostfixBracketsNode(JvmOnExprNode leftBaseChild, JvmOnExprNode rightIndexChildren, JNodeTokens nodeTokens) {
        // The base and the index expression are kept as separate children, as in "a[0]".
        return new JvmOnIndexer(leftBaseChild,rightIndexChildren);
    }

    @Override
    public JvmOnExprNode createPostfixParenthesisNode(JvmOnExprNode leftBaseChild, JvmOnExprNode rightIndexChild, JNodeTokens nodeTokens) {
        // Call syntax needs a plain identifier on the left. "f(x)" works, while a call on any
        // other node fails with ClassCastException during parsing. The argument objects are cast
        // to nodes before the manager builds the function.
        String fctName = ((JvmOnExprId) leftBaseChild).get();
        Object[] arguments = rightIndexChild.getArguments();
        NOptional<JvmOnExprFct> fct = jvmOnFctFactoryManager.createFct(fctName, Arrays.stream(arguments).map(x -> (JvmOnExprNode) x).toArray(JvmOnExprNode[]::new));
        return fct.get();
    }

    @Override
    public JvmOnExprNode createBracketsNode(List<JvmOnExprNode> children, JNodeTokens nodeTokens) {
        return new JvmOnExprNodeBrackets(new ListBuilder<JvmOnExprNode>().addAll(children).toObjectArray());
    }

    @Override
    public JvmOnExprNode createBinaryOperatorNode(JToken op, JvmOnExprNode leftChild, JvmOnExprNode rightChild, JNodeTokens nodeTokens) {
        // Aliases declared in JvmOnTriggerExprParser share a case with their long form, so "a<>b"
        // and "a!=b" build the same NeBinOp. ":=" goes through AssignBinOp.create rather than a
        // constructor.
        switch (op.image) {
            case ";": {
                return new ColonBinOp(leftChild, rightChild);
            }
            case "<": {
                return new LtBinOp(leftChild,rightChild);
            }
            case "<=": {
                return new LteBinOp(leftChild,rightChild);
            }
            case ">": {
                return new GtBinOp(leftChild,rightChild);
            }
            case ">=": {
                return new GteBinOp(leftChild,rightChild);
            }
            case ":=": {
                return AssignBinOp.create(leftChild,rightChild);
            }
            case "=":
            case "==": {
                return new EqBinOp(leftChild,rightChild);
            }
            case "<>":
            case "!=": {
                return new NeBinOp(leftChild,rightChild);
            }
            case "/": {
                return new DivBinOp(leftChild,rightChild);
            }
            case "+": {
                return new PlusBinOp(leftChild,rightChild);
            }
            case "-": {
                return new MinusBinOp(leftChild,rightChild);
            }
            case "*": {
                return new MulBinOp(leftChild,rightChild);
            }
            case "&":
            case "&&": {
                return new AndBinOp(leftChild,rightChild);
            }
            case "|":
            case "||": {
                return new OrBinOp(leftChild,rightChild);
            }
        }
        // Any other operator text, such as "%", fails the parse with its image in the message.
        throw new IllegalArgumentException("unsupported binary operator " + op.image);
    }

}
