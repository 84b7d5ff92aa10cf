package com.garvozo.ignition.gateway.history;

/**
 * A published transaction history.  This transaction has been persisted, and must be consumed through this API. If not
 * consumed, it will be republished at a later time.
 *
 */
public interface ForwardTransaction {

    /**
     * Return the data being forwarded.
     */
    HistoricalData getData();

    /**
     * Mark this published history has complete.
     * @return the number of DataSinks to which this event has been propagated.
     */
    int markComplete();

    /**
     * Mark this publish as a failure.
     * @return the number of DataSinks to which this event has been propagated.
     */
    int markFailed(Exception ex);
}
