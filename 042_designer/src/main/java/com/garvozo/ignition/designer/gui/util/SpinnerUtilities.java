/*
 * Builds JSpinners over a SpinnerNumberModel; the single-value overloads use a range from 0 to the
 * type's maximum, in steps of 1.
 */
package com.garvozo.ignition.designer.gui.util;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/** For utility functions around {@link JSpinner}s. */
public class SpinnerUtilities {

    private SpinnerUtilities() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * A negative value falls below the 0 minimum, so the model rejects it.
     */
    public static JSpinner createSpinner(long value) {
        return createSpinner(value, 0L, Long.MAX_VALUE, 1L);
    }

    /**
     * A value outside min to max makes the SpinnerNumberModel constructor throw
     * IllegalArgumentException.
     */
    public static JSpinner createSpinner(Long value, Long min, Long max, Long step) {
        SpinnerNumberModel model = new SpinnerNumberModel(value, min, max, step);
        return new JSpinner(model);
    }

    public static JSpinner createSpinner(int value) {
        return createSpinner(value, 0, Integer.MAX_VALUE, 1);
    }

    public static JSpinner createSpinner(int value, int min, int max, int step) {
        SpinnerNumberModel model = new SpinnerNumberModel(value, min, max, step);
        return new JSpinner(model);
    }

}
