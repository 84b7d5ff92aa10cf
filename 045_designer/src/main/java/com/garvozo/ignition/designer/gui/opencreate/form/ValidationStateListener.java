/*
 * Callback that receives a field's current error message, null when its value is valid.
 */
package com.garvozo.ignition.designer.gui.opencreate.form;

@FunctionalInterface
public interface ValidationStateListener {
    void updateValidationState(String errorMessage);
}
