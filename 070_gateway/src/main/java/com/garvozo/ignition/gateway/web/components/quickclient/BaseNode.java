package com.garvozo.ignition.gateway.web.components.quickclient;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * A node of the OPC quick client's browse tree. It knows its parent; by itself it is a leaf, and
 * {@link FolderNode} adds children. Serializable, because the tree model is kept with the page.
 */
public abstract class BaseNode implements TreeNode, Serializable {

    /**
     * This is null for the root of the tree, and getParent returns it as it is.
     */
    protected BaseNode parent;

    public BaseNode(BaseNode parent) {
        this.parent = parent;
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        return Collections.emptyEnumeration();
    }

    @Override
    public boolean getAllowsChildren() {
        return false;
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        // Every index is out of range here, even 0, because getChildCount is always 0.
        throw new IndexOutOfBoundsException("A leaf node has no children: " + childIndex);
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public int getIndex(TreeNode node) {
        // -1 is the TreeNode answer for "not a child", which holds for every node passed to a
        // leaf.
        return -1;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }
}
