/*
 * Retry-tracking contract for historical data entries that can hold a failed subset, a failure
 * reason and a retry flag. Static helpers expand composite data through HistoricalDataUtil and act
 * only on the entries that implement this interface.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.gateway.history.sf.BasicDataTransaction;

import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

public interface RetryHistoricalData {

    public void markAsBad(HistoricalTagValue htv);

    public @Nullable HistoricalData badData();

    public void usingBadData(boolean use);

    boolean usingBadData();

    void setFailureReason(Exception ex);

    Exception failureReason();

    /**
     * Collects the bad data of all retry-capable entries into one transaction, paired with the
     * failure reason of the last entry that had bad data.
     */
    static Pair<BasicDataTransaction, Exception> onlyBadData(HistoricalData data) {
        BasicDataTransaction transaction = new BasicDataTransaction();
        // A one-element array lets the lambda overwrite the reason; it stays null when no entry
        // has bad data.
        final Exception[] f = new Exception[1];

        onlyRetryHistoricalData(data).map(d -> (RetryHistoricalData) (d)).forEach(it -> {
            HistoricalData badData = it.badData();
            if (badData != null) {
                f[0] = it.failureReason();
                transaction.addData(badData);
            }
        });


        return Pair.of(transaction, f[0]);
    }

    void setRetry(boolean retry);

    boolean isRetry();

    /**
     * Sets the flag on every expanded entry that implements this interface and leaves all other
     * entries untouched.
     */
    static void setRetry(HistoricalData data, boolean retry) {
        onlyRetryHistoricalData(data).forEach(it -> ((RetryHistoricalData) it).setRetry(retry));
    }

    static Stream<HistoricalData> onlyRetryHistoricalData(HistoricalData data) {
        return HistoricalDataUtil.expand(data).filter(d -> d instanceof RetryHistoricalData);
    }

    /**
     * Complement of onlyRetryHistoricalData, so the two streams together cover every expanded
     * entry exactly once.
     */
    static Stream<HistoricalData> notRetryHistoricalData(HistoricalData data) {
        return HistoricalDataUtil.expand(data).filter(d -> !(d instanceof RetryHistoricalData));
    }

}
