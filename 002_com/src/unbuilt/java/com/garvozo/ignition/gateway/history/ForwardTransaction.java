package com.garvozo.ignition.gateway.history;

/**
 * Similar to a SQL transaction, this represents data that is in-transit between stages in a forwarder pipeline.
 * Unlike a normal operation, it is stateful so that the datastore backing the pipeline can
 * decide if it needs to reinsert the data, or if it can be forgotten.
 */
public interface ForwardTransaction {

    /**
     * Get the data to process in this transaction.
     */
    public HistoricalData getData();

    /**
     * Mark the transaction as complete.
     */
    public void markComplete();

    /**
     * Mark this transaction as incomplete- something happened along the way.
     */
    public void markFailed(Exception cause);

}
