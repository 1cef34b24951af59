/*
 * Builds a tree of condition messages: PLAIN leaves carry text, while AND, OR and LIST nodes hold
 * child messages. The factories create nodes from strings or from other messages, and the private
 * constructor means all instances come from them. explode flattens the tree depth first into
 * PlainJvmOnEventMessage rows, where each leaf gets an indentation from its depth and the operator
 * of its parent. toString joins the children's text with a line break and the parent's operator.
 */
package net.obnevex.jvmon.api.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obnevex.nuts.util.NStringUtils;

public class JvmOnEventMessage {

    /**
     * PLAIN is a leaf; the other kinds hold children. No factory here creates ANY, which has no
     * case in explode or toString.
     */
    public static enum Type {
        PLAIN,
        OR,
        ANY,
        AND,
        LIST
    }

    /**
     * Only leaves built by ofNoMatch are false; every composite node is built with true.
     */
    private final boolean match;
    private final Type type;
    private final String conditionId;
    /**
     * For leaves this is the message text; for composites it is the operator name ("AND", "OR" or
     * "LIST").
     */
    private final String plain;
    /**
     * Null for PLAIN leaves; composites get a fresh ArrayList copied from the varargs array.
     */
    private final List<JvmOnEventMessage> children;

    public static JvmOnEventMessage ofAnd(String conditionId, JvmOnEventMessage... children) {
        return new JvmOnEventMessage(true, conditionId, Type.AND, "AND", new ArrayList<>(Arrays.asList(children)));
    }

    public static JvmOnEventMessage ofOr(String conditionId, JvmOnEventMessage... children) {
        return new JvmOnEventMessage(true, conditionId, Type.OR, "OR", new ArrayList<>(Arrays.asList(children)));
    }

    public static JvmOnEventMessage ofList(String conditionId, JvmOnEventMessage... children) {
        return new JvmOnEventMessage(true, conditionId, Type.LIST, "LIST", new ArrayList<>(Arrays.asList(children)));
    }

    /**
     * Zero strings give an empty LIST node, one string gives a non-matching PLAIN leaf, and more
     * strings give a LIST of such leaves. For example, ofNoMatch("c1", "a", "b") yields a LIST
     * holding leaves "a" and "b", both with match false and condition id c1.
     */
    public static JvmOnEventMessage ofNoMatch(String conditionId, String... children) {
        if (children == null || children.length == 0) {
            return ofList(conditionId);
        }
        if (children.length == 1) {
            return new JvmOnEventMessage(false, conditionId, Type.PLAIN, children[0], null);
        }
        return ofList(conditionId, Arrays.stream(children).map(x -> ofNoMatch(conditionId, x)).toArray(JvmOnEventMessage[]::new));
    }

    /**
     * Same shape as ofNoMatch, but the leaves have match true.
     */
    public static JvmOnEventMessage of(String conditionId, String... children) {
        if (children == null || children.length == 0) {
            return ofList(conditionId);
        }
        if (children.length == 1) {
            return new JvmOnEventMessage(true, conditionId, Type.PLAIN, children[0], null);
        }
        return ofList(conditionId, Arrays.stream(children).map(x -> of(conditionId, x)).toArray(JvmOnEventMessage[]::new));
    }

    private JvmOnEventMessage(boolean match, String conditionId, Type type, String plain, List<JvmOnEventMessage> children) {
        this.match = match;
        this.type = type;
        this.conditionId = conditionId;
        this.plain = plain;
        this.children = children;
    }

    public Type getType() {
        return type;
    }

    public boolean isMatch() {
        return match;
    }

    public String getConditionId() {
        return conditionId;
    }

    public String getPlain() {
        return plain;
    }

    public List<JvmOnEventMessage> getChildren() {
        return children;
    }

    public List<PlainJvmOnEventMessage> explode() {
        // The root starts at level 0 with no operator, so a lone PLAIN root gives one row with
        // empty indentation.
        return explode(0, "");
    }

    private List<PlainJvmOnEventMessage> explode(int indentationLevel, String op) {
        List<PlainJvmOnEventMessage> list = new ArrayList<>();
        // Indentation is one space per level, so level 2 gives "  ".
        String indentation = indentationLevel <= 0 ? "" : NStringUtils.repeat(' ', indentationLevel);
        // Only leaves produce rows; composites only pass a deeper level and their operator to
        // their children. For example, an AND of leaves "x" and "y" at the root gives two rows at
        // level 1, with indentation " " and operator "AND". Each row is created with resolved
        // false.
        switch (type) {
            case PLAIN: {
                list.add(new PlainJvmOnEventMessage(match, false, conditionId, plain, indentation, indentationLevel, op));
                break;
            }
            case LIST: {
                for (JvmOnEventMessage child : children) {
                    // LIST children get an empty operator, so list items carry no connective.
                    list.addAll(child.explode(indentationLevel + 1, ""));
                }
                break;
            }
            case OR: {
                for (JvmOnEventMessage child : children) {
                    list.addAll(child.explode(indentationLevel + 1, "OR"));
                }
                break;
            }
            case AND: {
                for (JvmOnEventMessage child : children) {
                    list.addAll(child.explode(indentationLevel + 1, "AND"));
                }
                break;
            }
        }
        return list;
    }

    @Override
    public String toString() {
        // A leaf returns its text as is, so the joining below runs only for composites.
        switch (type) {
            case PLAIN: {
                return plain;
            }
        }
        switch (type) {
            case PLAIN: {
                return plain;
            }
            // For example, an OR of "a" and "b" prints as "a\n OR b". Nested composites print
            // recursively, and a composite with no children prints "".
            case OR: {
                StringBuilder sb = new StringBuilder();
                boolean first = true;
                for (JvmOnEventMessage child : children) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append("\n OR ");
                    }
                    sb.append(child.toString());
                }
                return sb.toString();
            }
            case AND: {
                StringBuilder sb = new StringBuilder();
                boolean first = true;
                for (JvmOnEventMessage child : children) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append("\n AND ");
                    }
                    sb.append(child.toString());
                }
                return sb.toString();
            }
            case LIST: {
                StringBuilder sb = new StringBuilder();
                boolean first = true;
                for (JvmOnEventMessage child : children) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append("\n ; ");
                    }
                    sb.append(child.toString());
                }
                return sb.toString();
            }
        }
        // Reached for ANY, which has no case above.
        throw new RuntimeException("Unsupported type: " + type);
    }
}
