/*
 * Sealed result of an attempt with exactly three outcomes: Success, ValidationError carrying
 * schema messages, or Failure carrying an exception. The subtypes only choose which of the two
 * shared fields is filled, and both success and the text form are judged from those fields.
 */
package com.garvozo.ignition.gateway.quickstart;

import com.garvozo.ignition.common.jsonschema.ValidationMessage;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

sealed class AttemptResult permits AttemptResult.Success, AttemptResult.ValidationError, AttemptResult.Failure {
    final Set<ValidationMessage> errors;
    final @Nullable Throwable exception;

    private AttemptResult(Set<ValidationMessage> errors, @Nullable Throwable exception) {
        this.exception = exception;
        // A null set throws NullPointerException here, so errors is never null and isSuccessful
        // can call isEmpty without a null check.
        this.errors = Objects.requireNonNull(errors);
    }

    /**
     * Judged from the fields, not the subtype, so a ValidationError built from an empty set also
     * reports success.
     */
    boolean isSuccessful() {
        return errors.isEmpty() && exception == null;
    }

    @Override
    public String toString() {
        if (isSuccessful()) {
            return "AttemptResult - Success";
        } else if (exception != null) {
            return "AttemptResult - " + exception;
        } else {
            // Joins the messages after a prefix; for example, two messages "a" and "b" give
            // "AttemptResult - a, b".
            return errors.stream()
                .map(ValidationMessage::getMessage)
                .collect(Collectors.joining(", ", "AttemptResult - ", ""));
        }
    }

    public static final class Success extends AttemptResult {
        public Success() {
            super(Collections.emptySet(), null);
        }
    }

    public static final class ValidationError extends AttemptResult {
        public ValidationError(Set<ValidationMessage> errors) {
            super(errors, null);
        }

        public Set<ValidationMessage> getSchemaErrors() {
            return errors;
        }
    }

    public static final class Failure extends AttemptResult {
        public Failure(Throwable exception) {
            super(Collections.emptySet(), exception);
        }

        public @Nullable Throwable getException() {
            return exception;
        }
    }
}
