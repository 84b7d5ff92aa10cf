package com.garvozo.plaf;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;

/**
 * The cell renderer of plain lists: a DefaultListCellRenderer with the same padding as the combo
 * box cells ({@link ComboListCellRenderer}), which shows null as an empty cell of normal height.
 */
public class ListCellRenderer extends DefaultListCellRenderer {

    public ListCellRenderer() {
        setBorder(new EmptyBorder(2, 4, 2, 4));
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        // A null value is shown as a space, so the row keeps the height of a line of text instead
        // of collapsing.
        super.getListCellRendererComponent(list, value == null ? " " : value, index, isSelected, cellHasFocus);
        // The superclass swaps in its focus border on each call, so the padding is restored after
        // it.
        setBorder(new EmptyBorder(2, 4, 2, 4));
        return this;
    }
}
