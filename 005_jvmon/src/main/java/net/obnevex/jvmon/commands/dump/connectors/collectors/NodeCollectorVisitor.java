/*
 * Builds an in-memory tree from a stream of visitor callbacks, then prunes it with a path filter
 * and sorts it. Each visit callback registers a Node2 under whichever node is on top of the stack.
 * Start callbacks also push their node and end callbacks pop it, so nesting in the callbacks
 * becomes nesting in the tree. The constructor pushes a synthetic root so that top-level values
 * have a parent. getResult runs three steps once, in order: acceptance propagation, conversion to
 * Node without rejected branches, and recursive sorting. It then caches the result, so callbacks
 * made after the first getResult call are not reflected in it.
 */
package net.obnevex.jvmon.commands.dump.connectors.collectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.IterateOp;
import net.obnevex.jvmon.api.visitor.NamePathFilter;
import net.obnevex.jvmon.commands.dump.connectors.ValueType;
import net.obnevex.jvmon.commands.dump.visitor.NamePathVisitorAdapter;
import net.obnevex.jvmon.util.Node;

public class NodeCollectorVisitor extends NamePathVisitorAdapter {

    private Map<String, Node2> nodes = new LinkedHashMap<>();
    /**
     * Synthetic root with an empty path. Its acceptType stays unset by reg, and convert always
     * keeps it, whatever the filter says.
     */
    private Node2 root2 = new Node2(new NamePath(), null, ValueType.OBJECT, false);
    private Node root;
    private NamePathFilter filter;
    /**
     * The top of the stack is the parent for the next registered node. Each start callback must be
     * matched by an end callback, otherwise later nodes attach to the wrong parent. An extra end
     * pops root2, and the next peek then throws EmptyStackException.
     */
    private Stack<Node2> stack = new Stack<>();
    /**
     * Guards getResult so that propagation, conversion and sorting happen only once.
     */
    private boolean built = false;

    public NodeCollectorVisitor(NamePathFilter filter) {
        this.filter = filter;
        stack.push(root2);
    }

    /**
     * Orders children recursively. Inner nodes (rank 1) come before leaves (rank 2). Within a
     * rank, nodes are ordered by path compared case-insensitively, with a case-sensitive
     * comparison as the tie-break. For example, an inner "b" sorts before a leaf "a", and "a.X"
     * sorts before "a.x" because 'X' (88) < 'x' (120).
     */
    private static void sort(Node root) {
        Collections.sort(root.getChildren(), new Comparator<Node>() {
            @Override
            public int compare(Node o1, Node o2) {
                int l1 = o1.isLeaf() ? 2 : 1;
                int l2 = o2.isLeaf() ? 2 : 1;
                int s = l1 - l2;
                if (s != 0) {
                    return s;
                }
                String s1 = o1.getPath().toString().toLowerCase();
                String s2 = o2.getPath().toString().toLowerCase();
                s = s1.compareTo(s2);
                if (s != 0) {
                    return s;
                }
                s1 = o1.getPath().toString();
                s2 = o2.getPath().toString();
                s = s1.compareTo(s2);
                if (s != 0) {
                    return s;
                }
                return 0;
            }
        });

        for (Node node : root.getChildren()) {
            sort(node);
        }
    }

    /**
     * Once a node is ACCEPT_ALL, whether by the filter or by an accepted ancestor, its whole
     * subtree becomes ACCEPT_ALL. Otherwise a childless node keeps the type reg gave it. An inner
     * node becomes PARTIAL if any child returns ALL or PARTIAL, and NONE otherwise. For example,
     * with an unmatched "a" holding a matched "a.b", "a.b" stays ALL, "a" becomes PARTIAL and is
     * kept as the route to "a.b".
     */
    private static AcceptType propagateAcceptance(Node2 root, boolean parentAccepted) {
        if (parentAccepted) {
            root.acceptType = AcceptType.ACCEPT_ALL;
        }
        if (root.acceptType == AcceptType.ACCEPT_ALL) {
            for (Node2 child : root.children) {
                propagateAcceptance(child, true);
            }
            return AcceptType.ACCEPT_ALL;
        } else {
            boolean someAccepted = false;
            if (root.children.isEmpty()) {
                return root.acceptType;
            } else {
                for (Node2 child : root.children) {
                    AcceptType acceptType = propagateAcceptance(child, false);
                    // Only ALL and PARTIAL results count, so a node whose children all return NONE
                    // is itself marked NONE.
                    switch (acceptType) {
                        case ACCEPT_ALL:
                        case ACCEPT_PARTIAL: {
                            someAccepted = true;
                        }
                    }
                }
                if (someAccepted) {
                    root.acceptType = AcceptType.ACCEPT_PARTIAL;
                    return AcceptType.ACCEPT_PARTIAL;
                } else {
                    root.acceptType = AcceptType.ACCEPT_NONE;
                    return AcceptType.ACCEPT_NONE;
                }
            }
        }

    }

    /**
     * Copies the Node2 tree into Node objects, dropping each ACCEPT_NONE child together with its
     * whole subtree. The root passed in is always copied.
     */
    private static Node convert(Node2 root) {
        Node node = new Node(root.path, root.value, root.valueType, root.leaf);
        for (Node2 child : root.children) {
            if (child.acceptType != AcceptType.ACCEPT_NONE) {
                node.addChildren(convert(child));
            }
        }
        return node;
    }

    /**
     * A null filter accepts every path. Acceptance here is only the node's own match, and
     * propagateAcceptance later widens it to whole subtrees and ancestor chains. The node is
     * attached to the current stack top before being returned, so callers may push it.
     */
    private Node2 reg(NamePath path, Object value, ValueType valueType, boolean leaf) {
        Node2 n = new Node2(path, value, valueType, leaf);
        n.acceptType = (filter == null || filter.accept(path)) ? AcceptType.ACCEPT_ALL : AcceptType.ACCEPT_NONE;
        nodes.put(path.toString(), n);
        stack.peek().children.add(n);
        return n;
    }

    @Override
    public IterateOp visitNull(NamePath path, boolean extra) {
        reg(path, null, ValueType.NULL, true);
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitOther(NamePath path, Object value, ItemType itemType, boolean extra) {
        reg(path, value, ValueType.OTHER, true);
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitPrimitive(NamePath path, Object value, boolean extra) {
        reg(path, value, ValueType.PRIMITIVE, true);
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEmptyArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        reg(path, value, ValueType.ARRAY, true);
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitStartObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        // Pushing makes the following callbacks nest under this object until visitEndObject pops
        // it. Empty objects and arrays are registered as leaves and never pushed.
        stack.push(reg(path, value, ValueType.OBJECT, false));
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitStartArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        stack.push(reg(path, value, ValueType.ARRAY, false));
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEmptyObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        reg(path, value, ValueType.OBJECT, true);
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEndObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        stack.pop();
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEndArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        stack.pop();
        return IterateOp.CONTINUE;
    }

    /**
     * Call only after visiting has finished, because the first call fixes the result.
     */
    public Node getResult() {
        if (!built) {
            built = true;
            propagateAcceptance(root2, false);
            root = convert(root2);
            sort(root);
        }
        return root;
    }

    /**
     * ACCEPT_ALL marks a node kept with its whole subtree. ACCEPT_PARTIAL marks a node kept only
     * because some descendant is accepted. ACCEPT_NONE marks a node dropped by convert.
     */
    private enum AcceptType {
        NOT_ACCEPTED,
        ACCEPT_ALL,
        ACCEPT_PARTIAL,
        ACCEPT_NONE
    }

    /**
     * Mutable build-time node. reg sets acceptType, and propagateAcceptance may then overwrite it
     * before convert reads it.
     */
    private static class Node2 {
        private NamePath path;
        private Object value;
        private boolean leaf;
        private ValueType valueType;
        private List<Node2> children = new ArrayList<>();
        private AcceptType acceptType;

        public Node2(NamePath path, Object value, ValueType valueType, boolean leaf) {
            this.path = path;
            this.value = value;
            this.leaf = leaf;
            this.valueType = valueType;
        }
    }
}
