package com.garvozo.ignition.designer.gui.validation.validators;

import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.designer.gui.validation.ValidationResult;
import com.garvozo.ignition.designer.gui.validation.Validator;

/**
 * A validator used to validate that the syntax of an ExpressionValue is valid
 */
public class ExpressionValueSyntaxValidator implements Validator<ExpressionValue> {

    private final ExpressionChecker checker;

    public ExpressionValueSyntaxValidator(ExpressionChecker checker) {
        this.checker = checker;
    }

    /**
     * Validates the syntax of the given ExpressionValue.
     *
     * @param value The expression value to be validated.
     * @return a {@link ValidationResult} indicating whether the expression is valid:
     *     <ul>
     *         <li>{@code ValidationResult.Valid} if the expression syntax is valid.
     *         <li>{@code ValidationResult.Invalid} with an error message if the expression syntax is invalid or an
     *         exception occurs during validation.
     *     </ul>
     */
    @Override
    public ValidationResult validate(ExpressionValue value) {
        // Any exception from the checker becomes Invalid with the exception's message, which may
        // be null.
        try {
            boolean success = checker.checkExpression(value);
            if (success) {
                return new ValidationResult.Valid();
            } else {
                // A false return without an exception gets this fixed message instead.
                return new ValidationResult.Invalid("Invalid expression syntax.");
            }
        } catch (Exception e) {
            String errorText = e.getMessage();
            return new ValidationResult.Invalid(errorText);
        }
    }

    /**
     * Lets the caller supply the parsing check; it may throw to report a specific syntax error.
     */
    @FunctionalInterface
    public interface ExpressionChecker {
        boolean checkExpression(ExpressionValue value) throws Exception;
    }
}
