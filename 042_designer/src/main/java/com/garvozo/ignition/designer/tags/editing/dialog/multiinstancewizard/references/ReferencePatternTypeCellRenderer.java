/*
 * Renders a reference row's pattern type cell with the default table look, then replaces its text
 * with the type's localized name, or with blank text for a null or non-type value.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.references;

import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.ReferenceEntry;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a reference row's pattern type by its localized name.
 */
class ReferencePatternTypeCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        // The superclass call sets the selection colours and focus border; the text it sets is
        // overwritten next.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setText(value instanceof ReferenceEntry.PatternType type ? type.toString() : "");
        return this;
    }
}
