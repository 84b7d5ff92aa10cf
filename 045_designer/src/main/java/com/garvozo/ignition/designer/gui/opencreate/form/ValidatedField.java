package com.garvozo.ignition.designer.gui.opencreate.form;

/**
 * A form field whose validation result is pushed to listeners.
 */
public interface ValidatedField {

    /**
     * @return true if this element should prevent submission of a form with invalid fields.
     */
    boolean blockingError();

    /**
     * Listeners receive the error message, which is blank or null when the field is valid.
     */
    void addValidationStateListener(ValidationStateListener validationStateListener);

    void removeValidationStateListener(ValidationStateListener validationStateListener);
}
