/*
 * Builds metric names for datasource connections. For example, getMetricName("Main", "pool") gives
 * "databases.connection-Main.pool", because MetricRegistry.name joins the non-empty parts with
 * dots.
 */
package com.garvozo.ignition.gateway.datasource.util;

import com.codahale.metrics.MetricRegistry;

public final class DatasourceUtils {
    private DatasourceUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static String getMetricName(String connectionName, String metricName) {
        return MetricRegistry.name("databases","connection-" + connectionName, metricName);
    }
}
