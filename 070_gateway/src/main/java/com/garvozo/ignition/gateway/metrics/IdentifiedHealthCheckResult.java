/*
 * Pairs a health check result with the registry name that produced it, as built by the health
 * check collection generator.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;

public record IdentifiedHealthCheckResult(
    @Description("The name of the healthcheck used to generate the given result")
    String name,
    @Description("The result of the healthcheck.")
    HealthCheck.Result result
) {
}
