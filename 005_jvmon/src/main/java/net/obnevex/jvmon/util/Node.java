/*
 * Mutable tree node that carries a NamePath, a value and its ValueType. The leaf flag is stored
 * separately and is not derived from whether the node has children.
 */
package net.obnevex.jvmon.util;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.commands.dump.connectors.ValueType;

public class Node {
    private Node parent;
    private NamePath path;
    private Object value;
    private ValueType valueType;
    private boolean leaf;
    private List<Node> children=new ArrayList<>();

    public Node(NamePath path, Object value, ValueType valueType, boolean leaf) {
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

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public NamePath getPath() {
        return path;
    }

    public void setPath(NamePath path) {
        this.path = path;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public List<Node> getChildren() {
        return children;
    }

    public void setChildren(List<Node> children) {
        this.children = children;
    }
    /**
     * Adds the node to the live children list and points its parent back to this node. Nodes added
     * through getChildren() or setChildren() get no back-link, so getParent() returns null for
     * them.
     */
    public void addChildren(Node node) {
        this.children.add(node);
        node.parent=this;
    }

    public Node getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return "Node{" +
                "path=" + path +
                ", value=" + value +
                '}';
    }
}
