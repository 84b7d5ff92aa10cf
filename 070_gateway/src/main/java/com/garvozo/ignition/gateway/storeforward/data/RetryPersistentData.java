package com.garvozo.ignition.gateway.storeforward.data;

import com.garvozo.ignition.gateway.history.HistoricalTagValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;

/**
 * This interface helps provide the capability to include data from failed or retried transactions.
 */
public interface RetryPersistentData extends PersistentData {

    /**
     * Mark all data associated with this object as the given state
     * @param state the state to mark the data.
     */
    void markAll(DataState state);

    /**
     * Clear all marked data for the provided state. If there is no data marked as provided state, nothing is done.
     * @param state the specified state to clear the data for.
     */
    void clearAll(DataState state);

    /**
     * Mark a single data as a specific state
     * @param data data to mark
     * @param state specific state to mark the data as
     */
    void markAs(HistoricalTagValue data, DataState state);

    /**
     * Gets the data marked with the given state.
     * @param state the state to look up
     * @return the marked data, or empty if none is marked with that state
     */
    <T extends PersistentData> Optional<T> getMarkedData(DataState state);

    /**
     * Called when storing this data fails. This allows the caller to attach an exception to the object.
     *
     * This exception gives the implementor a chance to attach specific information that the system may be able to
     * evaluate to handle retries, or for end-user coding to do deeper analysis as appropriate.
     * @param reason exception to attach to this object.
     */
    void setFailureReason(Exception reason);

	/**
	 * @return the failure reason for the underlying data, or {@code null} if none is present
	 */
    Exception failureReason();

    /**
     * Sets the retry state for the underlying data
     * @param newState the new retry state
     */
    void setRetry(RetryState newState);

    /**
     * Gets the current retry state
     * @return the current retry state
     */
    RetryState retryState();

    /**
     * Check if retry is enabled
     * @return true if retry is enabled
     */
    boolean retryEnabled();

	/**
	 * State of the data, as decided by different implementors of the system as
	 * well as implementations themselves.
	 */
	enum DataState {
        /**
         * Data has been determined to be good and no retries are necessary
         */
        GOOD,
        /**
         * Data has been determined to be bad.
         */
        BAD,
    }

	/**
	 * Indicates the state of the retry process for data associated with this event transaction.
	 */
	enum RetryState {
        /**
         * The retry state starts out as {@link #NONE} but will change once errors are detected or attempted after
		 * an error.
         */
        NONE,
        /**
         * Retry should be attempted next.
         */
        SHOULD_ATTEMPT,
        /**
         * Retry has been attempted since the last time errors were detected in the process.
         */
        ATTEMPTED;

        /**
         * Whether or not retry is enabled at all.
         * @return whether or not retry is enabled at all
         */
        public boolean enabled() {
            // Only NONE disables retry; both SHOULD_ATTEMPT and ATTEMPTED count as enabled.
            return this != NONE;
        }

        /**
         * Get the next state for this state
         * @return {@link #NONE} if it is currently {@link #NONE}, otherwise {@link #ATTEMPTED}
         */
        public RetryState next() {
            // Advancing never turns retry back on: NONE stays NONE, and any enabled state moves to
            // ATTEMPTED. Calling next() again on ATTEMPTED is idempotent.
            return switch (this) {
                case SHOULD_ATTEMPT, ATTEMPTED -> ATTEMPTED;
                default -> NONE;
            };
        }
    }

    /**
     * Resolves a transaction list into a pair of bad data and the failure reason that came along with it.
     * @param data list of pipeline data to filter through
     * @return a pair in which the left component is the list of all bad data whose retry has been attempted. The right component
     * is the failure reason of the last such data. Note that there may be many exceptions recorded, but only one will be used.
     */
    static <T extends PersistentData> Pair<List<T>, Exception> onlyAttemptedBadData(List<T> data) {
        // Items that do not implement RetryPersistentData are skipped entirely.
        var transaction = new ArrayList<T>();
        // A one-element array lets the lambda write the exception, since a captured local must be
        // effectively final.
        Exception[] recentException = new Exception[1];
        onlyRetryPersistentData(data)
            .forEach(it -> it
                .getMarkedData(DataState.BAD)
                .filter(d -> it.retryState() == RetryState.ATTEMPTED).ifPresent(badData -> {
                    @SuppressWarnings("unchecked")
                    var badRetryData = (T) badData;
                    // Each match overwrites the exception, so the pair keeps only the last match's
                    // reason, which may be null.
                    recentException[0] = it.failureReason();
                    transaction.add(badRetryData);
                }));
        // With no attempted bad data, this returns an empty list and a null exception.
        return Pair.of(transaction, recentException[0]);
    }

    /**
     * Sets the specified retry state on all eligible {@link RetryPersistentData} instances in the provided list.
     *
     * @param data  the list of {@link PersistentData} to check and update
     * @param state the {@link RetryState} to set on each {@link RetryPersistentData}
     */
    static void setRetry(List<PersistentData> data, RetryState state) {
        // Items that do not implement RetryPersistentData are left unchanged.
        onlyRetryPersistentData(data).forEach(it -> it.setRetry(state));
    }

    /**
     * Filters the provided {@link PersistentData} to only retry aware data.
     *
     * @param data the data to filter
     * @return a stream of the retry aware data
     */
    static Stream<RetryPersistentData> onlyRetryPersistentData(PersistentData data) {
        return onlyRetryPersistentData(List.of(data));
    }

    /**
     * Filtering and casting together keep the cast from failing, since only instances of
     * RetryPersistentData reach the map step.
     */
    static <T extends PersistentData> Stream<RetryPersistentData> onlyRetryPersistentData(@NonNull List<T> data) {
        return data.stream()
            .filter(RetryPersistentData.class::isInstance)
            .map(RetryPersistentData.class::cast);
    }

    /**
     * This is the complement of onlyRetryPersistentData: together they split a list into
     * retry-aware and other items.
     */
    static Stream<PersistentData> nonRetryPersistentData(@NonNull List<PersistentData> data) {
        return data.stream().filter(d -> !(d instanceof RetryPersistentData));
    }

    static Stream<PersistentData> nonRetryPersistentData(PersistentData data) {
        return nonRetryPersistentData(List.of(data));
    }

    /**
     * Only retry-aware items with state NONE are included; items that do not implement
     * RetryPersistentData are left out. The result is a mutable copy.
     */
    static <T extends PersistentData> List<PersistentData> nonEnabledData(List<T> data) {
        return new ArrayList<>(
            onlyRetryPersistentData(data)
                .filter(it -> !it.retryState().enabled())
                .toList()
        );
    }
    
}
