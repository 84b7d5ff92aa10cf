/*
 * Models the result of a create or modify request as a closed set of records, each answering
 * problem() with the cause of failure, or with null for Success. Conflict, NotPrimary and Failure
 * return the exception they hold as is, while NotFound and ValidationFailure build a new exception
 * on each call from their path or message.
 */
package com.garvozo.ignition.gateway.config.actions;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.NotPrimaryException;
import com.garvozo.ignition.common.resourcecollection.PushConflictException;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.util.List;

import org.jspecify.annotations.Nullable;

public sealed interface StatefulModificationResponse permits
        StatefulModificationResponse.Success,
        StatefulModificationResponse.NotFound,
        StatefulModificationResponse.Conflict,
        StatefulModificationResponse.NotPrimary,
        StatefulModificationResponse.Failure,
        StatefulModificationResponse.ValidationFailure
{
    /**
     * Successful results return null.
     * @return failure cause, or null on success
     */
    @Nullable Throwable problem();

    record Success(List<? extends ChangeOperation> changeOperations) implements StatefulModificationResponse {
        @Override
        public Throwable problem() {
            // Success has no failure cause, so a null problem() here marks the one successful
            // outcome.
            return null;
        }
    }
    record NotFound(ResourcePath path) implements StatefulModificationResponse {
        @Override
        public IllegalStateException problem() {
            // A new IllegalStateException is created per call, so two calls return distinct
            // objects carrying the same message.
            return new IllegalStateException("Resource not found: " + path);
        }
    }
    record Conflict(PushConflictException pushConflictException) implements StatefulModificationResponse {
        @Override
        public PushConflictException problem() {
            return pushConflictException;
        }
    }
    record NotPrimary(NotPrimaryException notPrimaryException) implements StatefulModificationResponse {
        @Override
        public NotPrimaryException problem() {
            return notPrimaryException;
        }
    }
    record Failure(Exception error) implements StatefulModificationResponse {
        @Override
        public Exception problem() {
            return error;
        }
    }
    record ValidationFailure(ResourceAction.ValidationFailure error) implements StatefulModificationResponse {
        @Override
        public Exception problem() {
            // Wraps the validation message in a fresh IllegalArgumentException; e.g. the message
            // "name taken" gives an exception whose getMessage() is "name taken".
            return new IllegalArgumentException(error.message());
        }
    }
}
