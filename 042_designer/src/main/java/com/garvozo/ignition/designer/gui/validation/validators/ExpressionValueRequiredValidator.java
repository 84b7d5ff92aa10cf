package com.garvozo.ignition.designer.gui.validation.validators;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.designer.gui.validation.ValidationResult;
import com.garvozo.ignition.designer.gui.validation.Validator;

public class ExpressionValueRequiredValidator implements Validator<ExpressionValue> {

    /**
     * Validates that the given ExpressionValue is not null or blank.
     *
     * @param value The expression value to be validated.
     * @return a ValidationResult indicating whether the value is valid:
     *     <ul>
     *         <li>ValidationResult.Valid if the value is neither null nor blank.
     *         <li>ValidationResult.Invalid with an error message if the value is null or blank.
     *     </ul>
     */
    @Override
    public ValidationResult validate(ExpressionValue value) {
        // A blank value counts as missing, the same as null.
        if (value == null || value.isBlank()) {
            // The message comes from the resource bundle, so it follows the user's locale.
            String invalidText = BundleUtil.i18n("ExpressionField.Validation.Required.ErrorText");
            return new ValidationResult.Invalid(invalidText);
        } else {
            return new ValidationResult.Valid();
        }
    }
}
