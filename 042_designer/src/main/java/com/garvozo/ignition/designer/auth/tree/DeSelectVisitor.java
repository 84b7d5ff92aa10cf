/*
 * Clears the tree selection of every visited node except one target node, whose own selection is
 * left as it was.
 */
package com.garvozo.ignition.designer.auth.tree;

import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jspecify.annotations.NonNull;

/**
 * <p>
 * Removes the selection from visited {@link SecurityLevelTreeNode}s.
 * </p>
 */
public class DeSelectVisitor implements SecurityLevelTreeNode.Visitor {
    private final TreeSelectionModel selectionModel;
    private final SecurityLevelTreeNode target;

    DeSelectVisitor(@NonNull TreeSelectionModel selectionModel, @NonNull SecurityLevelTreeNode target) {
        this.selectionModel = selectionModel;
        this.target = target;
    }

    /**
     * Skip the target node.
     */
    @Override
    public boolean shouldVisit(@NonNull SecurityLevelTreeNode node) {
        // Compared by identity, so only the exact target instance is skipped.
        return node != target;
    }

    @Override
    public void visit(@NonNull SecurityLevelTreeNode node) {
        // The path is built from the root down to the node, the form in which the selection model
        // holds paths.
        selectionModel.removeSelectionPath(new TreePath(node.getPath()));
    }
}
