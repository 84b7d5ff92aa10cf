package com.garvozo.ignition.gateway.history;

import java.beans.PropertyChangeListener;
import java.util.Date;

/**
 * A data store contains in-order data
 */
public interface DataStore extends DataSink {

    /**
     * Add a listener for when the number of records in this store changes.
     */
    public void addDataCountChangeListener(PropertyChangeListener listener);

    /**
     * Remove a listener for when the number of records in this store changes.
     */
    public void removeDataCountChangeListener(PropertyChangeListener listener);

    /**
     * Get the number of records in this store.
     */
    public int getDataCount();

    /**
     * Get the timestamp for the next record to forward.
     *
     * @return the timestamp of the oldest data in the store
     */
    public long getOldestTimestamp();

    /**
     * Takes the next batch of data to forward.
     *
     * @param blocks            is blocking allowed
     * @param max               the maximum number of data points to take
     * @param becauseQuarantine a time limit for the data to take
     * @return the set of data to process
     */
    public TransactionSet takeNext(boolean blocks, int max, Date becauseQuarantine) throws InterruptedException;
}
