/*
 * Declares optional health-check and metric hooks that a resource type can supply. They come in
 * two kinds: category-wide entries, and per-resource entries looked up by a ResourcePath. Each of
 * the four groups also has an alias list. Every method defaults to an empty list or an empty
 * sorted map, so an implementer overrides only the groups it reports.
 */
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.gateway.metrics.IdentifiedHealthCheckResult;
import com.garvozo.ignition.gateway.metrics.IdentifiedMetric;

import java.util.Collections;
import java.util.List;
import java.util.SortedMap;

public interface ResourceStatusDelegate {
    default List<String> getCategoryHealthCheckAliases() {
        return Collections.emptyList();
    }

    default List<String> getInstanceHealthCheckAliases() {
        return Collections.emptyList();
    }

    default List<String> getCategoryMetricAliases() {
        return Collections.emptyList();
    }

    default List<String> getInstanceMetricAliases() {
        return Collections.emptyList();
    }

    default SortedMap<String, IdentifiedHealthCheckResult> getCategoryHealthChecks() {
        return Collections.emptySortedMap();
    }

    default SortedMap<String, IdentifiedHealthCheckResult> getInstanceHealthChecks(ResourcePath resource) {
        return Collections.emptySortedMap();
    }

    default SortedMap<String, IdentifiedMetric> getCategoryMetrics() {
        return Collections.emptySortedMap();
    }

    default SortedMap<String, IdentifiedMetric> getInstanceMetrics(ResourcePath resource) {
        return Collections.emptySortedMap();
    }

    /**
     * Shared instance that overrides nothing, so every call returns an empty collection;
     * ResourceTypeMeta.getStatusDelegate returns it by default.
     */
    ResourceStatusDelegate NONE = new ResourceStatusDelegate() {
    };
}
