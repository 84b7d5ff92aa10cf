/*
 * Models the result of a delete, move, copy or rename request as a closed set of records, with
 * problem() giving a Throwable for failures. Success and RequiresConfirmation both return null
 * from problem(), so a null result does not by itself mean the operation happened, and callers
 * need to match on the record type. RequiresConfirmation carries the references the operation
 * would lose.
 */
package com.garvozo.ignition.gateway.config.actions;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.NotPrimaryException;
import com.garvozo.ignition.common.resourcecollection.PushConflictException;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.gateway.config.Reference;

import java.util.List;

//spotless:off
public sealed interface StructuralModificationResponse permits
        StructuralModificationResponse.Success,
        StructuralModificationResponse.Failure,
        StructuralModificationResponse.InvalidRequest,
        StructuralModificationResponse.NotFound,
        StructuralModificationResponse.Conflict,
        StructuralModificationResponse.NotPrimary,
        StructuralModificationResponse.RequiresConfirmation,
        StructuralModificationResponse.ValidationFailure
{
    //spotless:on
    Throwable problem();

    //<editor-fold desc="Response/result records">
    /**
     * @param changeOperations The list of changes that happened as an effect of this operation
     * @param references References affected by this operation, if any.
     */
    record Success(
        List<ChangeOperation> changeOperations,
        List<Reference> references
    ) implements StructuralModificationResponse {
        @Override
        public Throwable problem() {
            // Null here is shared with RequiresConfirmation, so only the record type separates a
            // completed operation from one awaiting confirmation.
            return null;
        }
    }

    /**
     * The record component is named problem, so its generated accessor implements the interface
     * method and returns the stored Throwable as is.
     */
    record Failure(Throwable problem) implements StructuralModificationResponse {}

    /**
     * Contains no other information than the message.
     */
    record InvalidRequest(String message) implements StructuralModificationResponse {
        @Override
        public IllegalArgumentException problem() {
            return new IllegalArgumentException(message);
        }
    }

    record NotFound(ResourcePath resourcePath) implements StructuralModificationResponse {
        @Override
        public IllegalStateException problem() {
            return new IllegalStateException("Resource not found: " + resourcePath);
        }
    }

    record Conflict(ResourcePath resourcePath) implements StructuralModificationResponse {
        @Override
        public PushConflictException problem() {
            // Unlike the stateful Conflict, which holds an existing exception, this builds a new
            // PushConflictException on each call, with the message "Resource already exists: "
            // followed by the path.
            return new PushConflictException("Resource already exists: " + resourcePath);
        }
    }

    record NotPrimary(NotPrimaryException notPrimaryException) implements StructuralModificationResponse {
        @Override
        public NotPrimaryException problem() {
            return notPrimaryException;
        }
    }

    /**
     * @param references A list of references that would be lost as result of the operation.
     */
    record RequiresConfirmation(List<Reference> references) implements StructuralModificationResponse {
        @Override
        public Throwable problem() {
            return null;
        }
    }

    record ValidationFailure(ResourceAction.ValidationFailure error) implements StructuralModificationResponse {
        @Override
        public Exception problem() {
            // The validation message becomes the message of a new IllegalArgumentException on
            // every call.
            return new IllegalArgumentException(error.message());
        }
    }
    //</editor-fold>
}
