package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.StatMetric;

import java.io.Serializable;

/**
 * Counts and metrics for one data store, used in status displays.
 */
public interface DataStoreStatus extends Serializable {

    /**
     * Get status information about storage to this datastore.
     */
    public StatMetric getStorageMetric();

    /**
     * Get status information about forwarding data from this datastore.
     */
    public StatMetric getForwardMetric();

    /**
     * The number of records in the datastore.
     */
    public int getPendingDataCount();

    /**
     * Get the max data count for the datastore.
     */
    public int getMaxRecords();

    /**
     * Return the data count that the datastore has dropped because of limits like max records.
     */
    public int getDroppedDataCount();

    /**
     * Returns true if this datastore can quarantine data to be viewed later.
     */
    public boolean canQuarantine();

    /**
     * Returns the amount of quarantined data that this datastore is currently holding.
     */
    public int getQuarantinedDataCount();

}
