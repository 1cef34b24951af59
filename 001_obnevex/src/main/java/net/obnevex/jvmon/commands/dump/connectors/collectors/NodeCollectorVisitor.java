/*
 * Builds a tree of everything visited, then keeps only the branches the filter reaches and hands
 * the tree back as a sorted Node. The visit callbacks turn each path into a Node2 and attach it to
 * the container on top of the stack. Start callbacks push the new container and end callbacks pop
 * it, so starts and ends must arrive balanced. Each Node2 is marked accepted or not by its own
 * path alone. The first getResult call spreads acceptance through the tree, copies the surviving
 * nodes into Node objects and sorts them, and every later call returns that same tree.
 */
package net.obnevex.jvmon.commands.dump.connectors.collectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.visitor.NamePathFilter;
import net.obnevex.jvmon.commands.dump.connectors.ValueType;
import net.obnevex.jvmon.commands.dump.visitor.NamePathVisitorAdapter;
import net.obnevex.jvmon.util.Node;

public class NodeCollectorVisitor extends NamePathVisitorAdapter {

    /**
     * reg assigns only ACCEPT_ALL or ACCEPT_NONE, and ACCEPT_PARTIAL is set later by
     * propagateAcceptance.
     */
    private enum AcceptType {

        NOT_ACCEPTED,
        ACCEPT_ALL,
        ACCEPT_PARTIAL,
        ACCEPT_NONE,}

    private static class Node2 {

        private JvmOnParam path;
        private Object value;
        private boolean leaf;
        private ValueType valueType;
        private List<Node2> children = new ArrayList<>();
        private AcceptType acceptType;

        public Node2(JvmOnParam path, Object value, ValueType valueType, boolean leaf) {
            this.path = path;
            this.value = value;
            this.leaf = leaf;
            this.valueType = valueType;
        }

    }

    private Map<String, Node2> nodes = new LinkedHashMap<>();
    /**
     * Sits at the bottom of the stack and is the parent of top-level paths. It never passes
     * through reg and convert always keeps it, so the result is never null.
     */
    private Node2 root2 = new Node2(new JvmOnParam(), null, ValueType.OBJECT, false);
    private Node root;
    private NamePathFilter filter;
    private Stack<Node2> stack = new Stack<>();
    /**
     * Set on the first getResult call, so visits made after that do not change the returned tree.
     */
    private boolean built = false;

    public NodeCollectorVisitor(NamePathFilter filter) {
        this.filter = filter;
        stack.push(root2);
    }

    private static void sort(Node root) {
        Collections.sort(root.getChildren(), new Comparator<Node>() {
            @Override
            public int compare(Node o1, Node o2) {
                // Containers rank 1 and leaves rank 2, so containers come first. Then comes
                // case-insensitive path order, with case-sensitive order to break ties: leaves "a"
                // and "B" sort as a, B, while "A" and "a" sort as A, a.
                int l1 = o1.isLeaf() ? 2 : 1;
                int l2 = o2.isLeaf() ? 2 : 1;
                int x = l1 - l2;
                if (x != 0) {
                    return x;
                }
                String s1 = o1.getPath().toString().toLowerCase();
                String s2 = o2.getPath().toString().toLowerCase();
                x = s1.compareTo(s2);
                if (x != 0) {
                    return x;
                }
                s1 = o1.getPath().toString();
                s2 = o2.getPath().toString();
                x = s1.compareTo(s2);
                if (x != 0) {
                    return x;
                }
                return 0;
            }
        });
        for (Node node : root.getChildren()) {
            sort(node);
        }
    }

    // Accepted nodes accept their whole subtree; otherwise a node is partially
    // accepted when at least one descendant is accepted.
    private static AcceptType propagateAcceptance(Node2 root, boolean parentAccepted) {
        // Example: an unaccepted container X holds an accepted leaf Y. Y returns ACCEPT_ALL, so X
        // becomes ACCEPT_PARTIAL, and convert keeps X with only Y under it.
        if (parentAccepted) {
            root.acceptType = AcceptType.ACCEPT_ALL;
        }
        if (root.acceptType == AcceptType.ACCEPT_ALL) {
            for (Node2 child : root.children) {
                propagateAcceptance(child, true);
            }
            return AcceptType.ACCEPT_ALL;
        }
        boolean someAccepted = false;
        // Checked after the ACCEPT_ALL branch, so a childless node keeps the type reg gave it.
        if (root.children.isEmpty()) {
            return root.acceptType;
        }
        for (Node2 child : root.children) {
            AcceptType acceptType = propagateAcceptance(child, false);
            // ACCEPT_ALL falls through to ACCEPT_PARTIAL. The loop never breaks early, so every
            // child gets its final type before convert reads it.
            switch (acceptType) {
                case ACCEPT_ALL:
                case ACCEPT_PARTIAL:
                    someAccepted = true;
            }
        }
        if (someAccepted) {
            root.acceptType = AcceptType.ACCEPT_PARTIAL;
            return AcceptType.ACCEPT_PARTIAL;
        }
        root.acceptType = AcceptType.ACCEPT_NONE;
        return AcceptType.ACCEPT_NONE;
    }

    private static Node convert(Node2 root) {
        Node node = new Node(root.path, root.value, root.valueType, root.leaf);
        for (Node2 child : root.children) {
            // Drops ACCEPT_NONE subtrees whole, while ACCEPT_PARTIAL nodes stay with their
            // accepted branches.
            if (child.acceptType != AcceptType.ACCEPT_NONE) {
                node.addChildren(convert(child));
            }
        }
        return node;
    }

    private Node2 reg(JvmOnParam path, Object value, ValueType valueType, boolean leaf) {
        Node2 n = new Node2(path, value, valueType, leaf);
        // Decided by this node's own path, and the parent's acceptance is applied later by
        // propagateAcceptance.
        n.acceptType = (filter == null || filter.accept(path)) ? AcceptType.ACCEPT_ALL : AcceptType.ACCEPT_NONE;
        nodes.put(path.toString(), n);
        // The current container is whichever node the last unmatched start pushed, or root2 at top
        // level.
        stack.peek().children.add(n);
        return n;
    }

    @Override
    public JvmOnIterateOp visitNull(JvmOnParam path, boolean extra) {
        reg(path, null, ValueType.NULL, true);
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitOther(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        reg(path, value, ValueType.OTHER, true);
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitPrimitive(JvmOnParam path, Object value, boolean extra) {
        reg(path, value, ValueType.PRIMITIVE, true);
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEmptyArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        reg(path, value, ValueType.ARRAY, true);
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitStartObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        stack.push(
                reg(path, value, ValueType.OBJECT, false)
        );
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitStartArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        stack.push(
                reg(path, value, ValueType.ARRAY, false)
        );
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEmptyObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        reg(path, value, ValueType.OBJECT, true);
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEndObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        // Pops without comparing paths, so it relies on each end matching the most recent start.
        stack.pop();
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEndArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        stack.pop();
        return JvmOnIterateOp.CONTINUE;
    }

    public Node getResult() {
        if (!built) {
            built = true;
            propagateAcceptance(root2, false);
            root = convert(root2);
            sort(root);
        }
        return root;
    }

}
