package com.garvozo.ignition.common.datasource;

/**
 * A class created to hold some critical data for the gateway's Expensive Queries feature.
 */
public class QueryMetric {
    private final String query;
    /**
     * Set when the object is created, not when the query started, unless a caller overwrites it.
     */
    public long startTime = System.currentTimeMillis();
    public long duration;

    public QueryMetric(String query, long duration) {
        this.duration = duration;
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

}
