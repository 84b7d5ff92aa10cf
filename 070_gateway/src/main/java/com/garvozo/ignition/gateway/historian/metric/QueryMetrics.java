/*
 * Creates the query metrics of one historian and keeps the three of them together, so that each
 * finished query is recorded with one update call. The timer covers the queries. The actual meter
 * counts points against elapsed time. The projected meter takes its rate from the summed query
 * durations. Unregister removes all three by name prefix.
 */
package com.garvozo.ignition.gateway.historian.metric;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;

public record QueryMetrics(Timer operationTimer, ProjectedMeter projectedMeter, Meter queriedMeter) {
    private static final String HISTORIAN_SYSTEM_ID = "historian";
    private static final String QUERY_TIMER_METRIC = "query";
    private static final String QUERY_THROUGHPUT_METRIC =
        MetricRegistry.name(QUERY_TIMER_METRIC, "throughput");
    public static final String QUERY_THROUGHPUT_ACTUAL_METRIC =
        MetricRegistry.name(QUERY_THROUGHPUT_METRIC, "actual");
    public static final String QUERY_THROUGHPUT_PROJECTED_METRIC =
        MetricRegistry.name(QUERY_THROUGHPUT_METRIC, "projected");

    public static QueryMetrics register(
        GatewayContext gatewayContext, String historianName
    ) {
        Timer operationTimer = MetricBuilder.newBuilder()
            .registry(gatewayContext.getMetricRegistry())
            .name(historianMetricKey(historianName, QUERY_TIMER_METRIC))
            .units("queries")
            .getOrAddTimer();

        Meter queriedMeter = MetricBuilder.newBuilder()
            .registry(gatewayContext.getMetricRegistry())
            .name(historianMetricKey(historianName, QUERY_THROUGHPUT_ACTUAL_METRIC))
            .units("points/second")
            .getOrAddMeter();

        // The projected meter is built here and handed to the builder, so the record holds the
        // same instance that the builder registers. Each register call starts a new meter with
        // zero totals.
        ProjectedMeter projectedMeter = new ProjectedMeter();
        MetricBuilder.newBuilder()
            .registry(gatewayContext.getMetricRegistry())
            .name(historianMetricKey(historianName, QUERY_THROUGHPUT_PROJECTED_METRIC))
            .units("points/second")
            .addDelegateMeter(projectedMeter);

        return new QueryMetrics(operationTimer, projectedMeter, queriedMeter);
    }

    public static void unregister(
        GatewayContext gatewayContext, String historianName
    ) {
        // Both throughput keys extend the query key, so this one prefix filter removes the timer
        // and both meters.
        gatewayContext.getMetricRegistry().removeMatching(
            MetricFilter.startsWith(historianMetricKey(historianName, QUERY_TIMER_METRIC))
        );
    }

    /**
     * For a historian named core, this gives historian.core.query and
     * historian.core.query.throughput.projected.
     */
    private static String historianMetricKey(String historianName, String metric) {
        return MetricRegistry.name(HISTORIAN_SYSTEM_ID, historianName, metric.toLowerCase());
    }

    /**
     * The projected meter derives points per second from the given duration, so 500 points over
     * 250,000,000 ns marks 2000. It ignores a zero or negative count or duration, but the actual
     * meter still receives the count.
     */
    public void update(long count, long durationNanos) {
        queriedMeter.mark(count);
        projectedMeter.mark(count, durationNanos);
    }
}
