package com.garvozo.plaf;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The cell renderer of plain trees: a DefaultTreeCellRenderer with a little padding above and
 * below each row. Subclasses set text and icon after calling super.
 */
public class TreeCellRenderer extends DefaultTreeCellRenderer {

    public TreeCellRenderer() {
        // Adds 1 px above and below each row.
        setBorder(new EmptyBorder(1, 0, 1, 0));
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // One instance renders every row, so a tooltip a subclass set for one row is cleared
        // before the next row.
        setToolTipText(null);
        return this;
    }
}
