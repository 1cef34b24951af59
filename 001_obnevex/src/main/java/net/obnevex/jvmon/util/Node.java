/*
 * A mutable tree node that pairs a JvmOnParam path with a value, its ValueType and a leaf flag.
 * Children are kept in insertion order, and the back link to the parent is set only when a child
 * is attached through addChildren.
 */
package net.obnevex.jvmon.util;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.commands.dump.connectors.ValueType;

public class Node {
    /**
     * Remains null for a root node and for any node that was never passed to addChildren.
     */
    private Node parent;
    private JvmOnParam path;
    private Object value;
    private ValueType valueType;
    private boolean leaf;
    private List<Node> children = new ArrayList<>();

    public Node(JvmOnParam path, Object value, ValueType valueType, boolean leaf) {
        this.path = path;
        this.value = value;
        this.valueType = valueType;
        this.leaf = leaf;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public boolean isLeaf() {
        return leaf;
    }

    /**
     * The leaf flag is stored independently and is not derived from whether the children list is
     * empty.
     */
    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public JvmOnParam getPath() {
        return path;
    }

    public void setPath(JvmOnParam path) {
        this.path = path;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Returns the live list, so callers that add to it directly bypass the parent link set by
     * addChildren.
     */
    public List<Node> getChildren() {
        return children;
    }

    /**
     * Replacing the list does not set the parent of the nodes in it.
     */
    public void setChildren(List<Node> children) {
        this.children = children;
    }

    /**
     * Adding the same node to a second parent moves its parent link to that parent, but it stays
     * in the first parent's children list.
     */
    public void addChildren(Node node) {
        this.children.add(node);
        node.parent=this;
    }

    public Node getParent() {
        return parent;
    }

    /**
     * Only path and value are printed, so toString never walks into the parent or the children.
     */
    @Override
    public String toString() {
        return "Node{" +
                "path=" + path +
                ", value=" + value +
                '}';
    }
}
