package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.parameters;

import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.ParameterEntry;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits the Parameter column: clicking the check box turns the row's override of the parameter on
 * or off ({@link ParameterEntry#setEditable(boolean)}) and ends the edit, so the model reports the
 * row as updated. The cell's value, the parameter's name, is left as it is.
 */
class CheckBoxCellEditor extends AbstractCellEditor implements TableCellEditor {
    private final JCheckBox checkBox = new JCheckBox();
    private ParameterEntry entry;
    private Object value;

    CheckBoxCellEditor() {
        checkBox.setOpaque(true);
        // Sets the flag on the row first, then ends the edit so the model reports the change.
        checkBox.addActionListener(e -> {
            if (entry != null) {
                entry.setEditable(checkBox.isSelected());
            }
            stopCellEditing();
        });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.value = value;
        // The view row is converted because sorting or filtering can make it differ from the model
        // row.
        this.entry = ((ParameterTableModel) table.getModel()).data.get(table.convertRowIndexToModel(row));
        checkBox.setText(value == null ? "" : value.toString());
        checkBox.setSelected(entry.isEditable());
        checkBox.setBackground(table.getBackground());
        checkBox.setFont(table.getFont());
        return checkBox;
    }

    @Override
    public Object getCellEditorValue() {
        // Returns the value unchanged, so writing it back leaves the parameter's name as it was.
        return value;
    }
}
