// Stand-in for com.jidesoft.tree.TreeUtils (JIDE Components, commercial, no registry serves it): helpers for trees.
package com.jidesoft.tree;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree helpers.
 */
public final class TreeUtils {

    private TreeUtils() {
    }

    /**
     * Expands every node of the tree.
     */
    public static void expandAll(JTree tree) {
        expandAll(tree, true);
    }

    /**
     * Expands (or collapses) every node of the tree under the root.
     */
    public static void expandAll(JTree tree, boolean expand) {
        TreeModel model = tree.getModel();
        Object root = model == null ? null : model.getRoot();
        if (root != null) {
            expand(tree, new TreePath(root), expand);
        }
    }

    private static void expand(JTree tree, TreePath path, boolean expand) {
        TreeModel model = tree.getModel();
        Object node = path.getLastPathComponent();
        int count = model.getChildCount(node);
        for (int i = 0; i < count; i++) {
            Object child = model.getChild(node, i);
            if (!model.isLeaf(child)) {
                expand(tree, path.pathByAddingChild(child), expand);
            }
        }
        if (expand) {
            tree.expandPath(path);
        } else if (path.getParentPath() != null || tree.isRootVisible()) {
            tree.collapsePath(path);
        }
    }
}
