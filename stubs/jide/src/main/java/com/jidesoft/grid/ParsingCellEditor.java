// Part of the stand-in for JIDE Grids' cell editors (commercial, no registry serves it): the text-field editor they share.
package com.jidesoft.grid;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import java.awt.Color;
import java.awt.Component;
import java.util.function.Function;

/**
 * A cell editor with a text field whose text is parsed into the column's type. Editing stops only
 * when the text parses (an empty text gives null); otherwise the field gets a red border and stays.
 */
class ParsingCellEditor extends TextFieldCellEditor {

    private final Function<String, Object> parser;
    private Object value;

    ParsingCellEditor(Function<String, Object> parser) {
        this.parser = parser;
        ((JTextField) getComponent()).setHorizontalAlignment(JTextField.RIGHT);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.value = null;
        JTextField field = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
        field.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        return field;
    }

    @Override
    public boolean stopCellEditing() {
        JTextField field = (JTextField) getComponent();
        String text = field.getText().trim();
        try {
            value = text.isEmpty() ? null : parser.apply(text);
        } catch (RuntimeException e) {
            field.setBorder(BorderFactory.createLineBorder(Color.RED));
            return false;
        }
        return super.stopCellEditing();
    }

    @Override
    public Object getCellEditorValue() {
        return value;
    }
}
