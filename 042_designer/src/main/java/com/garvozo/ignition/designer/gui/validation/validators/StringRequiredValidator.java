/*
 * Requires a value with at least one non-whitespace character.
 */
package com.garvozo.ignition.designer.gui.validation.validators;

import com.garvozo.ignition.designer.gui.validation.ValidationResult;
import com.garvozo.ignition.designer.gui.validation.Validator;

public class StringRequiredValidator implements Validator<String> {

    @Override
    public ValidationResult validate(String value) {
        // Null is checked first so isBlank is never called on it. Whitespace-only text counts as
        // empty, so "  " is Invalid while " a" is Valid.
        if (value == null || value.isBlank()) {
            return new ValidationResult.Invalid("This field is required.");
        } else  {
            return new ValidationResult.Valid();
        }
    }
}
