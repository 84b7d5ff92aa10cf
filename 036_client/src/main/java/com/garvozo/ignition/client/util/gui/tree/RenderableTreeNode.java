/*
 * Supplies BasicRenderer with a node's icon key, font style and tooltip.
 */
package com.garvozo.ignition.client.util.gui.tree;

import javax.swing.tree.TreeNode;

public interface RenderableTreeNode extends TreeNode {
    public Object getIconKey();

    public int getFontStyle();

    public String getTooltipText();

}
