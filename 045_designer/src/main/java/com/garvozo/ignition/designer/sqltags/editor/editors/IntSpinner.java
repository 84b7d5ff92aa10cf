/*
 * Integer spinner over a SpinnerNumberModel that reports each model change as an "intValue"
 * property change, keeping the last reported value so every event carries both the old and the new
 * integer.
 */
package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.common.TypeUtilities;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IntSpinner extends JSpinner {

    int previousValue;

    public IntSpinner() {
        this(0, Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
    }

    public IntSpinner(int initial, int min, int max, int step) {
        super(new SpinnerNumberModel(initial, min, max, step));
        // Seeded from initial so the first change event has a real old value.
        previousValue = initial;

        getModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int newValue = getIntValue();
                // Fired before previousValue is updated so listeners get the prior value;
                // Component.firePropertyChange drops the event when both ints are equal.
                firePropertyChange("intValue", previousValue, newValue);
                previousValue = newValue;
            }
        });
    }

    public int getIntValue() {
        return TypeUtilities.toInteger(getValue());
    }

    public void setIntValue(int intValue) {
        setValue(intValue);
    }
}
