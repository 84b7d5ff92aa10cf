/*
 * Edits a floating point tag property in a formatted text field that parses text in the default
 * locale into a Double. init loads the tag's value as the baseline while the loading flag keeps
 * the field's value events from notifying listeners, then notifies them once. checkCurrentEdit
 * refuses text the formatter cannot parse, and commit writes the parsed value and makes it the new
 * baseline.
 */
package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.designer.sqltags.editor.TagEditController;

import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * A number field for a floating point tag property, with an optional label and titled border.
 * Text that is not a number is refused when the edit is checked.
 */
public class DoublePropEditor extends AbstractDirectTagPropEditor {

    private JFormattedTextField field;
    private Double initialValue;
    private boolean loading = false;

    /**
     * @param labelKey  bundle key of the label before the field, or null for none
     * @param borderKey bundle key of the border title, or null for no border
     */
    public DoublePropEditor(String labelKey, String borderKey, TagProp prop) {
        super(labelKey, prop);
        initComponents();
        setBorderText(borderKey);
    }

    @Override
    protected JComponent initMainComponent() {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        // No thousands separators, so 12345.5 shows as typed rather than as 12,345.5 in an English
        // locale.
        format.setGroupingUsed(false);
        // Lifts the default limit of three fraction digits, so 0.0001 is not shown rounded to 0.
        format.setMaximumFractionDigits(340);
        NumberFormatter formatter = new NumberFormatter(format);
        formatter.setValueClass(Double.class);
        // Each keystroke that leaves parsable text sets the value at once, which reaches the value
        // listener and so the change listeners.
        formatter.setCommitsOnValidEdit(true);
        field = new JFormattedTextField(new DefaultFormatterFactory(formatter));
        field.setColumns(8);
        field.setHorizontalAlignment(JTextField.RIGHT);
        // On focus loss, unparsable text falls back to the last valid value.
        field.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        field.addPropertyChangeListener("value", e -> {
            if (!loading) {
                fireStateChanged();
            }
        });
        return field;
    }

    @Override
    public void init(TagEditController tag) {
        super.init(tag);
        Object value = tag.getOrDefault(prop);
        initialValue = value == null ? null : TypeUtilities.toDouble(value);
        loading = true;
        try {
            field.setValue(initialValue);
        } finally {
            loading = false;
        }
        fireStateChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (field != null) {
            field.setEnabled(enabled);
        }
    }

    @Override
    protected void checkCurrentEdit() throws InvalidEditException {
        // Text such as "abc" fails here, while the field's value still holds the last parsed
        // number.
        if (!field.isEditValid()) {
            throw new InvalidEditException("Invalid number: " + field.getText());
        }
    }

    @Override
    public void commit() {
        Double value = getValue();
        getTagController().set(prop, value);
        initialValue = value;
        fireStateChanged();
    }

    @Override
    public boolean isValueModified() {
        return !TypeUtilities.equals(initialValue, getValue());
    }

    public Double getValue() {
        // A field loaded from a missing value holds null, which passes through as null.
        Object value = field.getValue();
        return value == null ? null : TypeUtilities.toDouble(value);
    }
}
