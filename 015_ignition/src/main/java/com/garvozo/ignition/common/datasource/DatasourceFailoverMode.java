package com.garvozo.ignition.common.datasource;

/**
 * How a database connection with a failover connection returns from it.
 */
public enum DatasourceFailoverMode {
    /**
     * Queries go back to the primary connection as soon as it is valid again.
     */
    STANDARD,
    /**
     * Once failed over, queries stay on the failover connection until it faults itself.
     */
    STICKY
}
