package com.garvozo.ignition.launcher.common.utils;

import javafx.scene.control.TextInputControl;

public class VirtualKeyboardUtils {
    public enum VkType {
        TEXT,                   // Standard Text Keyboard
        NUMERIC,                // Number Pad
        URL,
        EMAIL
    }

    // Stores the keyboard type's ordinal in the control's properties
    public static void setVkType(TextInputControl textInputControl, VkType vkType) {
        // The ordinal is stored, not the enum, so reordering VkType changes the stored values.
        textInputControl.getProperties().put("vkType", vkType.ordinal());
    }

    private VirtualKeyboardUtils() {
        throw new UnsupportedOperationException("Cannot instantiate a utility class");
    }
}
