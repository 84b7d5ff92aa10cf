package com.garvozo.ignition.gateway.resourcecollection;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.NotPrimaryException;
import com.garvozo.ignition.common.resourcecollection.PushConflictException;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A consumer that is updated as observations are made about the validity of a change operation prior to
 * attempting to push a set of changes.
 */
public interface ChangeOperationValidationHandler {

    /**
     * Accepts a {@link ChangeOperation} that is assumed to be invalid.
     */
    void invalid(ChangeOperation op, String message);

    /**
     * Accepts a {@link ChangeOperation} that conflicts with the current state on the gateway. All conflicts are
     * also invalid. Defaults to just calling {@link #invalid(ChangeOperation, String)}
     */
    default void conflict(ChangeOperation op, String message) {
        invalid(op, message);
    }

    /**
     * Accepts a {@link ChangeOperation} that is invalid because the node is not in primary mode.
     */
    default void invalidMode(ChangeOperation op) {
        invalid(op, BundleUtil.i18n("Exception.IllegalBackupNodeModification"));
    }

    /**
     * Accepts a {@link ChangeOperation} which is assumed, so far, to be valid
     */
    void valid(ChangeOperation op);

    /**
     * Accepts a {@link ChangeOperation} which was successfully applied, along with the {@link Resource} that
     * resulted from that operation (may be null).
     */
    void success(ChangeOperation op, @Nullable Resource resource);

    /**
     * Check with the handler to determine if we can continue processing. e.g. a
     * handler could collect multiple error messages at once but short-circuit
     * once an error message is found in order to stop process the entire change.
     * @return true if processing should continue
     */
    boolean continueProcessing();

    /**
     * Used for atomic modes. Throws a {@link PushException} if any of the operations are invalid. The message
     * is that of the most recent invalid modification
     */
    class AtomicPushValidationHandler implements ChangeOperationValidationHandler {

        /**
         * Each invalid call overwrites this, so only the most recent invalid message is kept and
         * thrown.
         */
        String pushExceptionMessage;
        String conflictMessage;
        boolean primaryNodeError = false;

        /** Successfully applied operations, in order. */
        private final List<ChangeOperation> successfulChanges = new ArrayList<>();

        /** Resources resulting from successful operations. */
        private final List<Resource> successfulResources = new ArrayList<>();

        /**
         * Order of precedence: a conflict is thrown before a plain invalid message, and both
         * before a not-primary error, even when several were recorded.
         */
        public void throwIfInvalid() throws PushException {
            if (this.conflictMessage != null) {
                throw new PushConflictException(this.conflictMessage);
            }
            if (this.pushExceptionMessage != null) {
                throw new PushException(this.pushExceptionMessage);
            }
            if (this.primaryNodeError) {
                throw new NotPrimaryException();
            }
        }

        @Override
        public void invalid(ChangeOperation op, String message) {
            this.pushExceptionMessage = message;
        }

        @Override
        public void conflict(ChangeOperation op, String message) {
            // Overrides the default, which would route to invalid; a conflict here is recorded
            // only as a conflict, not also as a push exception message.
            this.conflictMessage = message;
        }

        @Override
        public void invalidMode(ChangeOperation op) {
            // Only a flag is kept; the operation and any localized message are dropped, and
            // NotPrimaryException supplies its own.
            this.primaryNodeError = true;
        }

        /**
         * Valid operations are not tracked in atomic mode; only failures and successes matter.
         */
        @Override
        public void valid(ChangeOperation op) {
        }

        @Override
        public void success(ChangeOperation op, @Nullable Resource resource) {
            this.successfulChanges.add(op);
            // Resources are kept only when non-null, so this list can be shorter than the
            // successful changes list and indexes need not line up.
            if (resource != null) {
                this.successfulResources.add(resource);
            }
        }

        @Override
        public boolean continueProcessing() {
            // Stops after the first failure of any kind, so an atomic push records at most one
            // failure before halting.
            return this.pushExceptionMessage == null && this.conflictMessage == null && !this.primaryNodeError;
        }

        /** Returns successfully applied operations, in order. */
        public List<ChangeOperation> getSuccessfulChanges() {
            // Returns the live list, not a copy; callers see later additions.
            return successfulChanges;
        }

        /** Returns successfully applied resources. */
        public List<Resource> getSuccessfulResources() {
            return successfulResources;
        }
    }

    /**
     * Builds up sub-messages about the validity of each change.
     */
    class IndividualValidityHandler implements ChangeOperationValidationHandler {

        private final List<PartialPushResult.FailedChangeOperation> invalidChanges = new ArrayList<>();
        private final List<ChangeOperation> validChanges = new ArrayList<>();

        /** Successfully applied operations, in order. */
        private final List<ChangeOperation> successfulChanges = new ArrayList<>();

        /** Resources resulting from successful operations. */
        private final List<Resource> successfulResources = new ArrayList<>();

        @Override
        public void invalid(ChangeOperation op, String message) {
            // Every invalid or conflicting operation is recorded, since conflict and invalidMode
            // fall through to this default path here.
            this.invalidChanges.add(new PartialPushResult.FailedChangeOperation(op, message));
        }

        @Override
        public void valid(ChangeOperation op) {
            this.validChanges.add(op);
        }

        @Override
        public void success(ChangeOperation op, @Nullable Resource r) {
            this.successfulChanges.add(op);
            // Null resources are skipped, so this list may be shorter than the successful changes
            // list.
            if (r != null) {
                this.successfulResources.add(r);
            }
        }

        @Override
        public boolean continueProcessing() {
            // Will not short circuit
            return true;
        }

        public List<PartialPushResult.FailedChangeOperation> getInvalidChanges() {
            return invalidChanges;
        }

        public List<ChangeOperation> getValidChanges() {
            return validChanges;
        }

        /** Returns successfully applied operations, in order. */
        public List<ChangeOperation> getSuccessfulChanges() {
            return successfulChanges;
        }

        /** Returns successfully applied resources. */
        public List<Resource> getSuccessfulResources() {
            return successfulResources;
        }
    }
}
