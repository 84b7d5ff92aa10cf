package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.references;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the reference table's cells: editable cells on the text field background, read-only
 * cells greyed, and an empty cell for a null value.
 */
class ReferencesTableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        // Called first, because the calls below replace what super sets.
        super.getTableCellRendererComponent(table, value == null ? "" : value, isSelected, hasFocus, row, column);
        setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        // Set after super, so it replaces the selection color; a selected cell looks like the
        // others.
        setBackground(table.isCellEditable(row, column)
            ? UIManager.getColor("TextField.background") : IgnitionLookAndFeel.Colors.Base700);
        return this;
    }
}
