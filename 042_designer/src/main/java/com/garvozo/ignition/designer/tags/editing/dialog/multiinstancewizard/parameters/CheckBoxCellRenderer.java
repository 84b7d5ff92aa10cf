package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.parameters;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders the Parameter column as a check box labelled with the parameter's name, checked when the
 * row overrides the parameter in the instances ({@code ParameterEntry.isEditable()}).
 */
class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {

    CheckBoxCellRenderer() {
        // Opaque, so the table's background is painted behind the check box.
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        ParameterTableModel model = (ParameterTableModel) table.getModel();
        setText(value == null ? "" : value.toString());
        // The checked state comes from the row, not from value, which is the name. The row index
        // is converted to the model index.
        setSelected(model.data.get(table.convertRowIndexToModel(row)).isEditable());
        setBackground(table.getBackground());
        setForeground(table.getForeground());
        setFont(table.getFont());
        return this;
    }
}
