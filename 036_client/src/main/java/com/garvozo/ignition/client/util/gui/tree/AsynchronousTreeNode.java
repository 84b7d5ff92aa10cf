package com.garvozo.ignition.client.util.gui.tree;

import javax.swing.tree.TreeNode;

/**
 * Tree node whose children load in the background unless blockLoad forces loading.
 */
public interface AsynchronousTreeNode extends TreeNode {

    /**
     * Call this method to load this node's children synchronously.
     * Before calling this method, a check on getChildCount or isLeaf should be done to determine
     * if this call is actually necessary
     */
    public void blockLoad();
}
