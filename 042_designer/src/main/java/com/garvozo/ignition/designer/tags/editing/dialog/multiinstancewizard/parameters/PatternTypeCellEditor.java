package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.parameters;

import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.ParameterEntry;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * Custom cell editor for selecting {@link ParameterEntry.PatternType} based on the data type of the parameter.
 * <p>
 * If the parameter's data type is Integer or Float, the combo box will only display {@link ParameterEntry.PatternType#NONE},
 * {@link ParameterEntry.PatternType#NUMERIC}, and {@link ParameterEntry.PatternType#MANUAL_ENTRY}. For other data types,
 * all {@link ParameterEntry.PatternType} options will be available.
 * </p>
 */
class PatternTypeCellEditor extends DefaultCellEditor {
    private final JComboBox<ParameterEntry.PatternType> comboBox;

    public PatternTypeCellEditor() {
        super(new JComboBox<>());
        // DefaultCellEditor stores the combo box passed to super as editorComponent, and this cast
        // recovers it with its element type.
        this.comboBox = (JComboBox<ParameterEntry.PatternType>) editorComponent;
    }

    @Override
    public Component getTableCellEditorComponent(
            JTable table,
            Object value,
            boolean isSelected,
            int row,
            int column) {

        // Get data type for the current row
        var model = (ParameterTableModel) table.getModel();
        // The view row is used directly as a model index, so this lookup relies on the table not
        // sorting or filtering its rows.
        DataTypeClass dataType = model.data.get(row).getDataType();

        // Update combo box options based on data type
        updateComboBoxOptions(dataType);

        // The options are rebuilt first so the superclass can select the current value among them.
        // A value missing from the list, such as a text-only pattern on a numeric row, is not
        // selectable.
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    private void updateComboBoxOptions(DataTypeClass dataType) {
        // The item list is cleared each time because the single combo box is shared by every row.
        comboBox.removeAllItems();
        if (dataType == DataTypeClass.Integer || dataType == DataTypeClass.Float) {
            comboBox.addItem(ParameterEntry.PatternType.NONE);
            comboBox.addItem(ParameterEntry.PatternType.NUMERIC);
            comboBox.addItem(ParameterEntry.PatternType.MANUAL_ENTRY);
        } else {
            for (ParameterEntry.PatternType patternType : ParameterEntry.PatternType.values()) {
                comboBox.addItem(patternType);
            }
        }
    }
}
