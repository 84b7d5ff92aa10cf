package com.garvozo.ignition.gateway.model.entity;

import com.garvozo.ignition.gateway.metrics.IdentifiedHealthCheckResult;
import com.garvozo.ignition.gateway.metrics.IdentifiedMetric;

import java.util.List;
import java.util.SortedMap;

public interface DiagnosticComponent {

    /**
     * Provides a set of live metrics to be shown in overview cards.
     */
    default List<String> getOverviewMetrics() {
        return List.of();
    }

    /**
     * Newly-gathered metrics snapshot.
     */
    SortedMap<String, IdentifiedMetric> getMetrics();

    /**
     * Newly-gathered healthcheck results.
     */
    SortedMap<String, IdentifiedHealthCheckResult> getHealthChecks();

}
