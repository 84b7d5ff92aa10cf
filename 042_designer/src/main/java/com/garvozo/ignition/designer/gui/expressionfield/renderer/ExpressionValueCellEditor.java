/*
 * Table cell editor that reuses one ExpressionValueCellTextField for every cell it edits, built
 * with default options from the function factory and syntax checker. Each edit loads the cell's
 * value into that field. The edited value is read back from the field's text as a new
 * ExpressionValue.
 */
package com.garvozo.ignition.designer.gui.expressionfield.renderer;

import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueComponentOptionsBuilder;
import com.garvozo.ignition.designer.gui.validation.validators.ExpressionValueSyntaxValidator;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ExpressionValueCellEditor extends AbstractCellEditor implements TableCellEditor {

    private final ExpressionValueCellTextField editor;

    public ExpressionValueCellEditor(FunctionFactory functionFactory,
                                     ExpressionValueSyntaxValidator.ExpressionChecker checker) {
        editor = new ExpressionValueCellTextField(
            new ExpressionValueComponentOptionsBuilder(functionFactory, checker).build()
        );
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Any other cell value clears the shared editor so the previous cell's text is not carried over.
        if (value instanceof ExpressionValue field) {
            editor.setExpressionValue(field);
        } else {
            // Null becomes an empty expression inside setExpressionValue.
            editor.setExpressionValue(null);
        }
        return editor;
    }

    @Override
    public Object getCellEditorValue() {
        // Built from the field's current text each time it is called.
        return editor.getExpressionValue();
    }
}
