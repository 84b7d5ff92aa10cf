/*
 * A placeholder leaf that stands in for children that have not loaded yet. It reports no children
 * and no tooltip, uses a plain font, and shows the bundle's "words.loading" text. It supplies
 * LOADING_KEY, which BasicRenderer maps to the animated TreeLoadingIcon.
 */
package com.garvozo.ignition.client.util.gui.tree;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.Font;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * Node to put in place of a node that hasn't loaded its children yet
 */
public class DefaultLoadingNode<T extends TreeNode> implements RenderableTreeNode {
    /**
     * The node whose children are still loading. This placeholder sits under it.
     */
    T parent;

    public DefaultLoadingNode(T parent) {
        this.parent = parent;
    }

    @Override
    public T getParent() {
        return parent;
    }

    @Override
    public TreeNode getChildAt(int idx) {
        // Returns null for any index, because the node has no children.
        return null;
    }

    public String getTooltipText() {
        return null;
    }

    public boolean isMetaNode() {
        return true;
    }

    @Override
    public Enumeration children() {
        return null;
    }

    @Override
    public boolean getAllowsChildren() {
        return false;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public int getIndex(TreeNode node) {
        // Returns -1 for any node, since there are no children to match.
        return -1;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public String toString() {
        return BundleUtil.get().getString("words.loading");
    }

    /**
     * blockLoad and reload do nothing; the placeholder is replaced rather than loaded itself.
     */
    public void blockLoad() {

    }

    public void reload() {

    }

    public int getFontStyle() {
        return Font.PLAIN;
    }

    public Object getIconKey() {
        // BasicRenderer maps this key to a TreeLoadingIcon.
        return BasicRenderer.LOADING_KEY;
    }
}
