package com.garvozo.ignition.designer.util;

import java.awt.Color;
import java.awt.Component;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Table cell editor for numbers: a right-aligned text field whose text must parse as a whole
 * number for integer columns, or as a decimal number otherwise. The edited value is returned as
 * the same kind of number that was being edited (Integer stays Integer, Double stays Double, ...);
 * editing cannot be stopped while the text does not parse, and the field's border turns red.
 */
public class NumberCellEditor extends DefaultCellEditor {

    private final JFormattedTextField field;
    /**
     * Used when neither the value nor the table tells what kind of number is being edited.
     */
    private Class<?> valueClass = Double.class;
    private boolean borderShown = false;
    private Number value;

    public NumberCellEditor() {
        super(new JFormattedTextField());
        field = (JFormattedTextField) getComponent();
        field.setHorizontalAlignment(SwingConstants.RIGHT);
        // The same 2-pixel padding that setBorder uses when borders are off.
        field.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
    }

    public boolean getShowBorder() {
        return borderShown;
    }

    /**
     * Whether the field shows a line border while editing.
     */
    public void setShowBorder(boolean showBorder) {
        this.borderShown = showBorder;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Cleared on every edit, so a number parsed in an earlier edit is never returned.
        this.value = null;
        // The value's own class wins, then the column class if it is numeric, else Double. With
        // neither a number nor a table, the class from the previous edit is kept.
        if (value instanceof Number) {
            valueClass = value.getClass();
        } else if (table != null) {
            Class<?> columnClass = table.getColumnClass(column);
            valueClass = Number.class.isAssignableFrom(columnClass) ? columnClass : Double.class;
        }
        super.getTableCellEditorComponent(table, value, isSelected, row, column);
        // Set after the superclass call, so the formatted text is what the field shows.
        field.setText(value == null ? "" : format(value));
        setBorder(Color.GRAY);
        return field;
    }

    private String format(Object value) {
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            // Example: Double 100.0 gives "100" and 1.50 gives "1.5", with no exponent and no
            // trailing zeros.
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }

    private void setBorder(Color color) {
        // Red is shown even when borders are off, so a rejected entry is always marked. Gray takes
        // the look-and-feel shadow colour when there is one.
        if (borderShown || color == Color.RED) {
            field.setBorder(BorderFactory.createLineBorder(color == Color.GRAY
                ? UIManager.getColor("TextField.shadow") != null ? UIManager.getColor("TextField.shadow") : Color.GRAY
                : color));
        } else {
            field.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        }
    }

    @Override
    public boolean stopCellEditing() {
        String text = field.getText() == null ? "" : field.getText().trim();
        try {
            // Blank text stops the edit with a null value.
            value = text.isEmpty() ? null : parse(text);
        } catch (ParseException | NumberFormatException | ArithmeticException e) {
            // Editing stays open on the rejected text.
            setBorder(Color.RED);
            return false;
        }
        return super.stopCellEditing();
    }

    @Override
    public Object getCellEditorValue() {
        return value;
    }

    private Number parse(String text) throws ParseException {
        Number parsed;
        try {
            // Accept the plain (locale-independent) form first, e.g. "1.5" or "1e3", as shown by format().
            parsed = new BigDecimal(text);
        } catch (NumberFormatException e) {
            ParsePosition pos = new ParsePosition(0);
            // Falls back to the locale's format, e.g. "1,234" with grouping. The whole text must
            // be used, or the first parse error is thrown.
            parsed = NumberFormat.getInstance().parse(text, pos);
            if (parsed == null || pos.getIndex() != text.length()) {
                throw e;
            }
        }
        // Narrowing is exact. Example: "2.0" in an Integer column gives 2, while "1.5" there, or
        // "300" in a Byte column, throws ArithmeticException and is rejected.
        BigDecimal d = parsed instanceof BigDecimal b ? b : new BigDecimal(parsed.toString());
        if (valueClass == Integer.class) {
            return d.intValueExact();
        } else if (valueClass == Long.class) {
            return d.longValueExact();
        } else if (valueClass == Short.class) {
            return d.shortValueExact();
        } else if (valueClass == Byte.class) {
            return d.byteValueExact();
        } else if (valueClass == Float.class) {
            // Float and Double may round.
            return d.floatValue();
        } else if (valueClass == BigDecimal.class) {
            return d;
        } else if (valueClass == BigInteger.class) {
            return d.toBigIntegerExact();
        }
        // Double, and any numeric class not listed above, comes back as a Double.
        return d.doubleValue();
    }
}
