/*
 * Flattens a DatasourceMeta into plain strings and numbers, turning status, extended status and
 * vendor into their toString text and keeping only throughput from the statistics.
 */
package com.garvozo.ignition.common.datasource;

public record RpcDatasourceMeta(
    String name,
    String description,
    String problemDescription,
    String validationQuery,
    int activeConnections,
    int maxConnections,
    String status,
    String extendedStatus,
    double statistics,
    String vendor) {

    public static RpcDatasourceMeta fromDatasourceMeta(DatasourceMeta datasource) {
        // getStatus, getExtendedStatus, getStatistics and getVendor must all return non-null
        // values, since each result is dereferenced.
        return new RpcDatasourceMeta(
            datasource.getName(),
            datasource.getDescription(),
            datasource.getProblemDescription(),
            datasource.getValidationQuery(),
            datasource.getActiveConnections(),
            datasource.getMaxConnections(),
            datasource.getStatus().toString(),
            datasource.getExtendedStatus().toString(),
            datasource.getStatistics()
                .getThroughput(),
            datasource.getVendor()
                .toString());
    }
}
