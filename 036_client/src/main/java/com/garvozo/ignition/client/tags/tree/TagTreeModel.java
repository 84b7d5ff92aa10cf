package com.garvozo.ignition.client.tags.tree;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.tags.model.ClientTagManager;

import javax.swing.tree.TreeNode;

public interface TagTreeModel extends SubscriptionTreeModel {

    /**
     * Returns nodes from the root down to aNode, as used to build a tree path.
     */
    TreeNode[] getPathToRoot(TreeNode aNode);

    /**
     * Replaces the root so the whole tree is rebuilt.
     */
    void resetRoot();

    void reload(TreeNode node);

    ClientTagManager getTagManager();

    ClientContext getContext();

    // Allow code to fire specific (but arbitrary) events for the model
    void nodeStructureChanged(
        TreeNode node);    // Fired whenever a node changes its ordinal position, or has children added, or has children removed

    void nodeChanged(TreeNode node);    // Fired whenever a node changes a property on which it renders itself

    /**
     * childIndices are positions under node of children whose rendered properties changed.
     */
    void nodesChanged(TreeNode node, int[] childIndices);

    void nodesWereInserted(TreeNode node, int[] childIndices);

    /**
     * removedChildren must line up index for index with childIndices.
     */
    void nodesWereRemoved(TreeNode node, int[] childIndices, Object[] removedChildren);
}
