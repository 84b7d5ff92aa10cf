/*
 * Takes a snapshot of a DatasourceMeta by reading each of its values once in the constructor and
 * keeping them in final fields, which the getters then return unchanged. Only the active query
 * list is copied into a new list. The statistics and other objects keep the references the source
 * returned. Because of this, anything those objects hold can still change after the snapshot.
 */
package com.garvozo.ignition.common.datasource;

import com.garvozo.ignition.common.StatMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A copy of a {@link DatasourceMeta} taken at one moment, which can be sent to clients.
 */
public class SerializableDatasourceMeta implements DatasourceMeta, Serializable {

    /**
     * Fixed so serialized forms stay compatible while the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final String problemDescription;
    private final String validationQuery;
    private final DatasourceStatus status;
    private final DatasourceStatus extendedStatus;
    private final StatMetric statistics;
    private final int activeConnections;
    private final int maxConnections;
    private final List<ActiveQuery> activeQueries;
    private final DatabaseVendor vendor;

    public SerializableDatasourceMeta(DatasourceMeta meta) {
        this.name = meta.getName();
        this.description = meta.getDescription();
        this.problemDescription = meta.getProblemDescription();
        this.validationQuery = meta.getValidationQuery();
        this.status = meta.getStatus();
        this.extendedStatus = meta.getExtendedStatus();
        this.statistics = meta.getStatistics();
        this.activeConnections = meta.getActiveConnections();
        this.maxConnections = meta.getMaxConnections();
        List<ActiveQuery> queries = meta.getActiveQueries();
        // A null list becomes an empty list, so getActiveQueries never returns null, and later
        // changes to the source's list do not reach this snapshot.
        this.activeQueries = queries == null ? new ArrayList<>() : new ArrayList<>(queries);
        this.vendor = meta.getVendor();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getProblemDescription() {
        return problemDescription;
    }

    @Override
    public String getValidationQuery() {
        return validationQuery;
    }

    @Override
    public DatasourceStatus getStatus() {
        return status;
    }

    @Override
    public DatasourceStatus getExtendedStatus() {
        return extendedStatus;
    }

    @Override
    public StatMetric getStatistics() {
        return statistics;
    }

    @Override
    public int getActiveConnections() {
        return activeConnections;
    }

    @Override
    public int getMaxConnections() {
        return maxConnections;
    }

    @Override
    public List<ActiveQuery> getActiveQueries() {
        return activeQueries;
    }

    @Override
    public DatabaseVendor getVendor() {
        return vendor;
    }

    /**
     * Gives only the connection name, which is null if the source reported none.
     */
    @Override
    public String toString() {
        return name;
    }
}
