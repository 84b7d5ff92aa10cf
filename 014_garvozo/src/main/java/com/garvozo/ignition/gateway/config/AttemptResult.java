/*
 * Holds the outcome of one configuration attempt: a set of schema validation messages, a thrown
 * exception, or neither, which counts as success. Each package-private constructor fills one slot
 * and leaves the other empty, and toString reports whichever slot is filled.
 */
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.jsonschema.ValidationMessage;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class AttemptResult {

    private final Set<ValidationMessage> errors;
    @Nullable
    private final Throwable exception;

    public final static AttemptResult SUCCESS = new AttemptResult(Collections.emptySet(), null);

    AttemptResult(Set<ValidationMessage> errors) {
        this(errors, null);
    }

    AttemptResult(@Nullable Throwable exception) {
        this(Collections.emptySet(), exception);
    }

    /**
     * The errors set is required to be non-null, so isSuccessful and toString can use it without
     * checks; passing null throws NullPointerException here.
     */
    private AttemptResult(Set<ValidationMessage> errors, @Nullable Throwable exception) {
        this.exception = exception;
        this.errors = Objects.requireNonNull(errors);
    }

    public boolean isSuccessful() {
        return errors.isEmpty() && exception == null;
    }

    public Set<ValidationMessage> getSchemaErrors() {
        return errors;
    }

    @Nullable
    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        if (isSuccessful()) {
            return "AttemptResult - Success";
        } else if (exception != null) {
            return "AttemptResult - " + exception.toString();
        } else {
            // Reached only with schema errors and no exception; for messages a and b this gives
            // "AttemptResult - a, b".
            return errors.stream()
                    .map(ValidationMessage::getMessage)
                    .collect(Collectors.joining(", ", "AttemptResult - ", ""));
        }
    }
}
