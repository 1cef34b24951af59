package net.obnevex.jvmon.api.expr;

import net.obnevex.jeep.JNode;
import net.obnevex.jvmon.api.util.ValuesTracker;

/**
 * Node of a parsed trigger expression. It is a Jeep node, so the Jeep parser returns it and the
 * Jeep evaluator is handed it back.
 */
public interface JvmOnExprNode extends JNode {
    JvmOnExprType getType();

    Object evaluate(JvmOnExprNodeEvalContext context);

    /**
     * The child nodes: the items of a parenthesised list, the operands of an operator, the
     * arguments of a function. Empty for a leaf.
     */
    Object[] getArguments();

    /**
     * True for an identifier or a string literal. With unwrapPars, one alone in parentheses also
     * counts.
     */
    default boolean isIdOrString(boolean unwrapPars) {
        return false;
    }

    /**
     * The identifier name or the string value; only valid when isIdOrString is true.
     */
    default String getIdOrString() {
        throw new IllegalArgumentException("not an identifier or a string: " + this);
    }

    /**
     * True when a value this node reads is new in the tracker; by default, when one of its
     * children's is.
     */
    default boolean isUsingNewValue(ValuesTracker valuesTracker) {
        for (Object a : getArguments()) {
            if (a instanceof JvmOnExprNode && ((JvmOnExprNode) a).isUsingNewValue(valuesTracker)) {
                return true;
            }
        }
        return false;
    }
}
