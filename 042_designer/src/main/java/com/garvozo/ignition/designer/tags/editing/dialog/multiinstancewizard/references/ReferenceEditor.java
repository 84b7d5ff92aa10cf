package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.references;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.jidesoft.grid.JideTable;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Text cell editor for the reference table. A value the model rejects keeps the editor open, with
 * a red outline and the error as its tooltip, instead of discarding the edit.
 */
class ReferenceEditor extends DefaultCellEditor {
    private final InstancesTabPanel instancesTabPanel;
    private final Border emptyBorder = BorderFactory.createEmptyBorder(0, 5, 0, 5);
    private final LineBorder errorBorder = new LineBorder(IgnitionLookAndFeel.Colors.IconNegative);

    ReferenceEditor(InstancesTabPanel instancesTabPanel) {
        super(new JTextField());
        this.instancesTabPanel = instancesTabPanel;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        Component editor = super.getTableCellEditorComponent(table, value, isSelected, row, column);
        ((JTextField) editor).setBorder(emptyBorder);
        ((JTextField) editor).setToolTipText(null);
        return editor;
    }

    @Override
    public boolean stopCellEditing() {
        JTextField textField = (JTextField) getComponent();
        try {
            // Reads this panel's table rather than the table passed in, so this editor works only
            // for the reference table.
            JideTable referenceTable = instancesTabPanel.referenceTable;
            if (referenceTable.isEditing()) {
                // Writing to the model here lets its exception surface before Swing's own stop
                // writes the value.
                referenceTable.getModel().setValueAt(getCellEditorValue(), referenceTable.getEditingRow(), referenceTable.getEditingColumn());
            }
            textField.setBorder(emptyBorder);
            textField.setToolTipText(null);
            // The error state is cleared first, so an accepted value leaves no red outline behind.
            return super.stopCellEditing();
        } catch (Exception e) {
            textField.setBorder(BorderFactory.createCompoundBorder(errorBorder, emptyBorder));
            textField.setToolTipText(e.getMessage());
            // false keeps the editor open with the rejected text.
            return false;
        }
    }
}
