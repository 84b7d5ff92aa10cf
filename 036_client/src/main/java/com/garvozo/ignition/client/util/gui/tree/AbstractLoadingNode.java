/*
 * A childless placeholder leaf that renders with the resource bundle's "words.loading" text, the
 * "loading" icon key and a plain font. Its blockLoad and reload hooks do nothing, and it reports
 * itself as a meta node rather than a data node.
 */
package com.garvozo.ignition.client.util.gui.tree;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.Font;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * To be used with AnimatedTreeUtility.
 * A placeholder leaf node shown while a node's children load.
 *
 */
@Deprecated
public abstract class AbstractLoadingNode implements RenderableTreeNode {
    public TreeNode getChildAt(int idx) {
        return null;
    }

    public String getTooltipText() {
        return null;
    }

    public boolean isMetaNode() {
        return true;
    }


    /**
     * Returns null rather than an empty enumeration, so callers should check isLeaf or
     * getChildCount before enumerating.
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

    public String toString() {
        return BundleUtil.get().getString("words.loading");
    }

    public void blockLoad() {
    }

    public void reload() {
    }

    public int getFontStyle() {
        return Font.PLAIN;
    }

    public Object getIconKey() {
        return "loading";
    }
}
