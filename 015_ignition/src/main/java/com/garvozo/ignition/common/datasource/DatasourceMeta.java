package com.garvozo.ignition.common.datasource;

import com.garvozo.ignition.common.StatMetric;

import java.util.List;

/**
 * Descriptive and status information about a configured database connection.
 */
public interface DatasourceMeta {

    String getName();

    String getDescription();

    /**
     * @return a description of the current problem with the connection, or null if there is none.
     */
    String getProblemDescription();

    String getValidationQuery();

    /**
     * @return the status of this connection alone.
     */
    DatasourceStatus getStatus();

    /**
     * @return the status taking failover into account, such as a faulted connection that is
     * served by a valid failover connection.
     */
    DatasourceStatus getExtendedStatus();

    /**
     * @return query statistics, including throughput.
     */
    StatMetric getStatistics();

    /**
     * Read together with getMaxConnections, for example 8 of 10 connections in use.
     */
    int getActiveConnections();

    int getMaxConnections();

    /**
     * SerializableDatasourceMeta treats a null list from this method as empty.
     */
    List<ActiveQuery> getActiveQueries();

    DatabaseVendor getVendor();
}
