package net.obnevex.common.swing.tree;

import java.awt.Component;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * Adds a filter text field to a JTree: only the nodes whose text contains the filter
 * (case-insensitive), and their ancestors, stay visible. A model set on the tree later by its
 * owner becomes the new unfiltered model, and the current filter is applied to it.
 */
public class TreeFilterDecorator {

    private final JTree tree;
    private final JTextField filterField = new JTextField();
    private TreeCellTextRenderer textRenderer;
    private TreeModel originalModel;
    // each node of the filtered copy, mapped to the original node it stands for
    private final Map<Object, Object> originals = new IdentityHashMap<>();
    private boolean updating;

    private TreeFilterDecorator(JTree tree) {
        this.tree = tree;
    }

    public static TreeFilterDecorator decorator(JTree tree) {
        return new TreeFilterDecorator(tree);
    }

    public TreeFilterDecorator setTextRenderer(TreeCellTextRenderer textRenderer) {
        this.textRenderer = textRenderer;
        return this;
    }

    public TreeFilterDecorator decorate() {
        originalModel = tree.getModel();
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                return super.getTreeCellRendererComponent(tree, textOf(originals.getOrDefault(value, value)), sel, expanded, leaf, row, hasFocus);
            }
        });
        tree.addPropertyChangeListener(JTree.TREE_MODEL_PROPERTY, e -> {
            if (!updating) {
                originalModel = tree.getModel();
                applyFilter();
            }
        });
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                applyFilter();
            }
        });
        return this;
    }

    public JComponent getFilterField() {
        return filterField;
    }

    private String textOf(Object value) {
        if (textRenderer != null) {
            return textRenderer.renderText(value);
        }
        return value == null ? "" : String.valueOf(value);
    }

    private void applyFilter() {
        String filter = filterField.getText().trim().toLowerCase();
        if (originalModel == null || originalModel.getRoot() == null) {
            return;
        }
        originals.clear();
        TreeModel m = originalModel;
        if (!filter.isEmpty()) {
            Object root = originalModel.getRoot();
            DefaultMutableTreeNode r = copy(root, filter);
            if (r == null) {
                r = new DefaultMutableTreeNode(userObject(root));
                originals.put(r, root);
            }
            m = new DefaultTreeModel(r);
        }
        updating = true;
        try {
            tree.setModel(m);
        } finally {
            updating = false;
        }
        if (!filter.isEmpty()) {
            JTreeUtil.setTreeExpandedState(tree, true);
        }
    }

    /**
     * Copy of node holding only the matching branches, or null when nothing under it matches.
     * The copies keep the user objects of the originals, and are rendered as the originals.
     */
    private DefaultMutableTreeNode copy(Object node, String filter) {
        DefaultMutableTreeNode c = new DefaultMutableTreeNode(userObject(node));
        originals.put(c, node);
        int n = originalModel.getChildCount(node);
        for (int i = 0; i < n; i++) {
            DefaultMutableTreeNode cc = copy(originalModel.getChild(node, i), filter);
            if (cc != null) {
                c.add(cc);
            }
        }
        if (c.getChildCount() > 0 || textOf(node).toLowerCase().contains(filter)) {
            return c;
        }
        return null;
    }

    private static Object userObject(Object node) {
        return node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) node).getUserObject() : node;
    }
}
