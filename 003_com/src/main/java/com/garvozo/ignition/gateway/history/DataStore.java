package com.garvozo.ignition.gateway.history;

import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.annotation.Nullable;

/**
 * Provides finer grain access to stored data.
 */
public interface DataStore extends DataSink
{
    /**
     * Install a PropertyChangeListener to monitor for changes in the data count.
     * The listener may be either on the main thread or in a different thread, so it is
     * necessary to synchronize state between the threads.
     */
    void addDataCountChangeListener(PropertyChangeListener listener);

    /**
     * Remove data count change listener
     */
    void removeDataCountChangeListener(PropertyChangeListener listener);

    /**
     * Return the number of historical data objects held in this store.
     */
    int getDataCount();

    /**
     * Return the timestamp in milliseconds of the oldest data in the store. 0 if the store is empty.
     */
    long getOldestTimestamp();

    /**
     * Take and return the next set of data.
     * @throws InterruptedException if the take is interrupted.
     */
    @Nullable
    TransactionSet takeNext(boolean acceptIncomplete, int maxRecords, @Nullable Date timestamp) throws InterruptedException;
}
