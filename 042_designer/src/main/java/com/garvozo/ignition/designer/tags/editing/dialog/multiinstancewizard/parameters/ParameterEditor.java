/*
 * Text-field cell editor for the parameter table that commits a typed value straight into the
 * table model when editing stops and shows the model's error in place. If the model's setValueAt
 * throws, the field gets a line border in the negative icon color and the exception message as its
 * tooltip, and stopCellEditing returns false so the edit stays open.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.parameters;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.jidesoft.grid.JideTable;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

class ParameterEditor extends DefaultCellEditor {
    private final ParametersTabPanel parametersTabPanel;
    private final Border emptyBorder = BorderFactory.createEmptyBorder(0, 5, 0, 5);
    private final LineBorder errorBorder = new LineBorder(IgnitionLookAndFeel.Colors.IconNegative);

    public ParameterEditor(ParametersTabPanel parametersTabPanel) {
        super(new JTextField());
        this.parametersTabPanel = parametersTabPanel;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Each new edit starts with only the padding border, removing an error border left by an
        // earlier failed commit.
        Component editor = super.getTableCellEditorComponent(table, value, isSelected, row, column); // Call the original method
        ((JTextField) editor).setBorder(emptyBorder);
        return editor;
    }

    @Override
    public boolean stopCellEditing() {
        JTextField textField = (JTextField) getComponent();

        try {
            JideTable parameterTable = this.parametersTabPanel.parameterTable;

            // The editing row and column are read from parametersTabPanel's table, not from the
            // editor's component.
            if (parameterTable.isEditing()) {
                parameterTable.getModel().setValueAt(getCellEditorValue(), parameterTable.getEditingRow(), parameterTable.getEditingColumn());
            }
            textField.setBorder(BorderFactory.createCompoundBorder(textField.getBorder(), emptyBorder));
            textField.setToolTipText(null);
            return super.stopCellEditing();
        } catch (Exception e) {
            textField.setBorder(BorderFactory.createCompoundBorder(this.errorBorder, this.emptyBorder));
            textField.setToolTipText(e.getMessage());
            return false;
        }
    }
}
