package com.garvozo.ignition.designer.tags.tree.treetable;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The column header of the tag tables, also used on its own as the label above a tag tree so that
 * the tree's heading matches the table's: the column name on the panel background, left aligned
 * with a little padding, with a grid line below and on the right.
 */
public class HeaderRenderer extends DefaultTableCellRenderer {

    public HeaderRenderer() {
        setHorizontalAlignment(SwingConstants.LEADING);
        // The background colour is painted only when the label is opaque.
        setOpaque(true);
        setBackground(UIManager.getColor("Panel.background"));
        // The matte border draws one pixel at the bottom and on the right. Inner padding is 2
        // above and below and 6 at the sides.
        setBorder(BorderFactory.createCompoundBorder(
            new MatteBorder(0, 0, 1, 1, UIManager.getColor("Table.gridColor")),
            BorderFactory.createEmptyBorder(2, 6, 2, 6)));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        // Null becomes empty text. Selection, focus, row and column never change how it looks.
        setText(value == null ? "" : value.toString());
        return this;
    }
}
