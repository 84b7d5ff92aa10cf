/*
 * Shows a horizontal slider as a two-position on/off switch, with values 0 and 1 and a boolean
 * property that tracks the state.
 */
package com.garvozo.ignition.launcher.common.ui;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Orientation;
import javafx.scene.control.Slider;

public class BooleanSlider extends Slider {

    private SimpleBooleanProperty sliderValue;

    public BooleanSlider() {
        this(false);
    }

    public BooleanSlider(boolean initialValue) {
        sliderValue = new SimpleBooleanProperty(initialValue);
        setMin(0.0);
        setMax(1.0);
        setValue(initialValue ? 1.0 : 0.0);
        setSnapToTicks(true);
        setMaxWidth(20);
        setOrientation(Orientation.HORIZONTAL);
        setShowTickLabels(false);
        setShowTickMarks(false);

        // Each click flips the property and moves the thumb to match: from false, i is 1, so the
        // property becomes true and the value becomes 1.0.
        setOnMouseClicked(evt -> {
            int i = sliderValue.getValue() ? 0 : 1;
            sliderValue.setValue(!sliderValue.getValue());
            setValue(i);
        });
    }

    public SimpleBooleanProperty getSliderValue() {
        return sliderValue;
    }

}
