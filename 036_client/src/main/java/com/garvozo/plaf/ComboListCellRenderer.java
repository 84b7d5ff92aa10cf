package com.garvozo.plaf;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;
import java.awt.Component;

/**
 * The list cell renderer of combo boxes: a DefaultListCellRenderer with a little padding, which
 * shows null as an empty cell of normal height. Subclasses turn values into text before calling
 * super.
 */
public class ComboListCellRenderer extends DefaultListCellRenderer {

    public ComboListCellRenderer() {
        setBorder(new EmptyBorder(2, 4, 2, 4));
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        // A space rather than an empty string keeps a null entry at the height of one line of
        // text.
        super.getListCellRendererComponent(list, value == null ? " " : value, index, isSelected, cellHasFocus);
        // DefaultListCellRenderer resets the border on every call, so the padding is set again
        // afterwards.
        setBorder(new EmptyBorder(2, 4, 2, 4));
        return this;
    }
}
