/*
 * Table cell renderer that paints every cell with itself, reloading the text and the selection and
 * focus styling on each call. It uses synchronous validation without a debouncer, so text changes
 * are validated directly rather than through a Debouncer.
 */
package com.garvozo.ignition.designer.gui.expressionfield.renderer;

import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.designer.gui.cellrenderer.CellRendererStateSupport;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueComponentOptionsBuilder;
import com.garvozo.ignition.designer.gui.validation.validators.ExpressionValueSyntaxValidator;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ExpressionValueCellRenderer extends ExpressionValueCellTextField implements TableCellRenderer {

    private CellRendererStateSupport stateSupport;

    public ExpressionValueCellRenderer(FunctionFactory functionFactory,
                                       ExpressionValueSyntaxValidator.ExpressionChecker checker) {
        super(
            new ExpressionValueComponentOptionsBuilder(functionFactory, checker)
                .isAsynchronous(false)
                .useDebouncer(false)
                .build()
        );
        // Pads the text inside the cell by 8 on the left and right and 2 on the top and bottom.
        setTextFieldBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
    }

    /**
     * Built on first render and reused afterwards; it ties the panel, the expression button and
     * the indicator icon to the cell state.
     */
    private CellRendererStateSupport getStateSupport() {
        if (stateSupport == null) {
            stateSupport = CellRendererStateSupport.builder(this, getExpressionButton())
                .addIconLabels(getValidationIndicator()).build();
        }
        return stateSupport;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value instanceof ExpressionValue field) {
            setExpressionValue(field);
        } else {
            // Other values are shown in their string form: 42 becomes "42" and null becomes
            // "null".
            setExpressionValue(ExpressionValue.expressionField("" + value));
        }
        getStateSupport().update(isSelected, table.isEnabled(), hasFocus);
        // The indicator is hidden whenever the table is disabled.
        getValidationIndicator().setVisible(table.isEnabled());
        return this;
    }
}
