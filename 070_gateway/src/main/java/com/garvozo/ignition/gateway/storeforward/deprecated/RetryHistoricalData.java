package com.garvozo.ignition.gateway.storeforward.deprecated;

import org.jspecify.annotations.Nullable;

/**
 * Legacy data that can carry the part of it that failed to store, the reason it failed, and where
 * it stands in the retry process.
 */
@Deprecated(since = "8.3.0")
public interface RetryHistoricalData {

    /**
     * Marks every element of this data as bad.
     */
    void markAllAsBad();

    /**
     * Forgets the elements marked as bad.
     */
    void clearBadData();

    /**
     * Marks one tag value as bad, so that badData includes it.
     */
    void markAsBad(HistoricalTagValue value);

    /**
     * The elements marked as bad, or null if there are none.
     */
    @Nullable HistoricalData badData();

    /**
     * Stores the exception that made storing fail, to be read back through failureReason.
     */
    void setFailureReason(Exception e);

    Exception failureReason();

    void setRetry(RetryState state);

    RetryState retryState();

    boolean retryEnabled();

    /**
     * Where the data stands in the retry process.
     */
    enum RetryState {
        /**
         * No error has been detected, so no retry is pending.
         */
        NONE,
        /**
         * Retry should be attempted next.
         */
        SHOULD_ATTEMPT,
        /**
         * Retry has been attempted since errors were last detected.
         */
        ATTEMPTED
    }
}
