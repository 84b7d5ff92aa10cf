/*
 * A decoding failure that carries the ValidationErrors explaining it; the message defaults to
 * "Validation failed".
 */
package com.garvozo.ignition.gateway.config;

public class ValidationException extends DecodingException {
    private final ValidationErrors errors;

    public ValidationException(ValidationErrors errors) {
        this("Validation failed", errors);
    }

    public ValidationException(String message, ValidationErrors errors) {
        super(message);
        this.errors = errors;
    }

    public ValidationErrors getValidationErrors() {
        return errors;
    }
}
