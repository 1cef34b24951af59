package net.obnevex.common.swing.tree;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * JTree helpers.
 */
public class JTreeUtil {

    /**
     * Expands or collapses every node under the root. The root itself stays expanded when
     * collapsing, so its children remain visible.
     */
    public static void setTreeExpandedState(JTree tree, boolean expanded) {
        TreeModel model = tree.getModel();
        if (model == null || model.getRoot() == null) {
            return;
        }
        TreePath root = new TreePath(model.getRoot());
        setExpandedState(tree, model, root, expanded);
        if (!expanded) {
            tree.expandPath(root);
        }
    }

    private static void setExpandedState(JTree tree, TreeModel model, TreePath path, boolean expanded) {
        Object node = path.getLastPathComponent();
        int n = model.getChildCount(node);
        for (int i = 0; i < n; i++) {
            Object child = model.getChild(node, i);
            if (!model.isLeaf(child)) {
                setExpandedState(tree, model, path.pathByAddingChild(child), expanded);
            }
        }
        if (expanded) {
            tree.expandPath(path);
        } else {
            tree.collapsePath(path);
        }
    }
}
