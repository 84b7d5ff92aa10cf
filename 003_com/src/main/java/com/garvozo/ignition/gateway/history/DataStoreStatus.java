package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.StatMetric;

import java.io.Serializable;

/**
 * Serializable like DataSinkInformation, which hands it out through getDataStoreStatus().
 */
public interface DataStoreStatus extends Serializable
{

    /**
     * Storage, forward and take each keep their own metric.
     */
    StatMetric getStorageMetric();

    StatMetric getForwardMetric();

    StatMetric getTakeMetric();

    /**
     * Return the number of records pending for storage in this DataStore.  This may not
     * equal the number of transactions pending.
     */
    int getPendingDataCount();

    /**
     * Return the maximum number of records that may be queued by this data store.
     */
    int getMaxRecords();

    /**
     * Return the number of records that are outstanding for any reason.  For quarantine
     * enabled stores, this reflects records which are quarantined. For other stores, it
     * reflects records which were dropped.
     */
    int getDroppedDataCount();

    /**
     * Returns true if quarantine is enabled for this data store.
     */
    boolean canQuarantine();

    /**
     * If canQuarantine is true, return the number of quarantined data elements.
     */
    int getQuarantinedDataCount();
}
