/*
 * Integer text field: input is parsed and shown with the default locale's integer format,
 * right-aligned and starting at 0, and each change of its value property is announced again as an
 * "intValue" property change.
 */
package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;

import java.util.Locale;

import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class IntField extends JFormattedTextField {

    public IntField() {
        super(new DefaultFormatterFactory(new NumberFormatter(FormatUtil.getIntegerInstance(Locale.getDefault()))));
        setValue(0);
        setHorizontalAlignment(SwingConstants.TRAILING);

        // Listeners of "intValue" receive both the old and the new value after conversion by
        // TypeUtilities.toInteger, not the formatter's parsed object.
        addPropertyChangeListener("value", evt -> firePropertyChange(
            "intValue",
            TypeUtilities.toInteger(evt.getOldValue()),
            TypeUtilities.toInteger(evt.getNewValue())
        ));
    }

    public IntField(int initialValue) {
        this();
        setIntValue(initialValue);
    }

    public int getIntValue() {
        return TypeUtilities.toInteger(getValue());
    }

    public void setIntValue(int intValue) {
        setValue(intValue);
    }
}
