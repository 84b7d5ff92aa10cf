package com.garvozo.ignition.client.util.gui.tree;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.Font;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * Use this if you already have an instance of AbstractLoadingNode lying around and you want to use it to display an
 * error message.
 * <p/>
 * Otherwise, you're probably better off using the AsynchronousTreeNode hierarchy.
 *
 */
@Deprecated
public abstract class AbstractErrorNode implements RenderableTreeNode {

    /**
     * When null, toString falls back to the localized "words.error" string.
     */
    private String text = null;

    protected AbstractErrorNode() {
    }

    protected AbstractErrorNode(String text) {
        this.text = text;
    }


    public TreeNode getChildAt(int idx) {
        return null;
    }

    /**
     * A placeholder standing in for real children, like the loading node.
     */
    public boolean isMetaNode() {
        return true;
    }


    /**
     * Returns null, not an empty enumeration. Callers should check isLeaf or getAllowsChildren
     * first.
     */
    public Enumeration children() {
        return null;
    }

    public boolean getAllowsChildren() {
        return false;
    }

    public int getChildCount() {
        return 0;
    }

    public int getIndex(TreeNode node) {
        return -1;
    }

    public boolean isLeaf() {
        return true;
    }

    public String getTooltipText() {
        return null;
    }

    public String toString() {
        return text != null ? text : BundleUtil.get().getString("words.error");
    }

    public void blockLoad() {
    }

    public void reload() {
    }

    public int getFontStyle() {
        return Font.PLAIN;
    }

    public Object getIconKey() {
        return "error";
    }

}
