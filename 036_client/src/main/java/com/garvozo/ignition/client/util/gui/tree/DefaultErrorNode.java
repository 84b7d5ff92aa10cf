/*
 * A placeholder leaf that stands in a tree to show an error. It reports no children and no
 * tooltip, uses a plain font, and supplies ERROR_KEY so BasicRenderer draws its error icon. The
 * displayed text is the message given to the constructor or, when none was given, the bundle's
 * "words.error" string.
 */
package com.garvozo.ignition.client.util.gui.tree;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.Font;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * Leaf node that shows an error message in a tree.
 */
public class DefaultErrorNode<T extends TreeNode> implements RenderableTreeNode {
    /**
     * Stays null when the one-argument constructor is used, which makes toString fall back to the
     * bundle text.
     */
    private String text = null;
    private T parent;

    public DefaultErrorNode(T parent) {
        this.parent = parent;
    }

    public DefaultErrorNode(T parent, String text) {
        this(parent);
        this.text = text;
    }

    @Override
    public T getParent() {
        return parent;
    }

    @Override
    public TreeNode getChildAt(int idx) {
        // Returns null for any index rather than throwing, because the node never has children.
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
        // There are no children, so no node is ever found.
        return -1;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    public String getTooltipText() {
        return null;
    }

    @Override
    public String toString() {
        // The fallback is looked up again on every call.
        return (text != null) ? text : BundleUtil.get().getString("words.error");
    }

    /**
     * blockLoad and reload do nothing, since this node has nothing to load.
     */
    public void blockLoad() {

    }

    public void reload() {

    }

    public int getFontStyle() {
        return Font.PLAIN;
    }

    public Object getIconKey() {
        // BasicRenderer maps this key to its error status icon.
        return BasicRenderer.ERROR_KEY;
    }
}
