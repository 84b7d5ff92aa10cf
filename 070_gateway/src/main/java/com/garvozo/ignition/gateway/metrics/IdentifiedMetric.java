/*
 * Pairs a metric with its registry name; the name is nullable, while the metric collection
 * generator always sets it to the id it looked up.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Metric;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;

import org.jspecify.annotations.Nullable;

public record IdentifiedMetric(
    @Description("The name of the metric as it is registered in the metric registry (if registered)")
    @Nullable
    String name,
    @Description("The metric, one of: gauge, meter, timer, histogram, or counter")
    Metric metric
) {
}
