/*
 * Holds one flattened row of a message tree as produced by JvmOnEventMessage.explode: the match
 * flag, condition id, text, indentation string and level, and the operator inherited from the
 * parent. All values are set once by the constructor and only read afterwards.
 */
package net.obnevex.jvmon.api.event;

public class PlainJvmOnEventMessage {
    private boolean match;
    /**
     * explode always passes false here.
     */
    private boolean resolved;
    private String conditionId;
    private String text;
    private String indentation;
    private int indentationLevel;
    /**
     * "AND" or "OR" from the parent node, and empty for children of a LIST or for a root leaf.
     */
    private String operator;

    public PlainJvmOnEventMessage(boolean match, boolean resolved, String conditionId, String text, String indentation, int indentationLevel, String operator) {
        this.match = match;
        this.resolved = resolved;
        this.conditionId = conditionId;
        this.text = text;
        this.indentation = indentation;
        this.indentationLevel = indentationLevel;
        this.operator = operator;
    }

    public boolean isMatch() {
        return match;
    }

    public boolean isResolved() {
        return resolved;
    }

    public String getConditionId() {
        return conditionId;
    }

    public String getText() {
        return text;
    }

    public String getIndentation() {
        return indentation;
    }

    public int getIndentationLevel() {
        return indentationLevel;
    }

    public String getOperator() {
        return operator;
    }
}
