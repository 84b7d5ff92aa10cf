/*
 * Detail view of one resource, generic in R, the type of its config and backup config. It holds
 * identity and state (type, name, description, enabled, version, signature), the collection and a
 * list of collections, data entries, attributes, and metrics and health checks in maps sorted by
 * key.
 */
package com.garvozo.ignition.gateway.config.routes;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.metrics.IdentifiedHealthCheckResult;
import com.garvozo.ignition.gateway.metrics.IdentifiedMetric;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.jspecify.annotations.Nullable;

public record ResourceInfo<R>(
        ResourceType type,
        String name,
        String description,
        boolean enabled,
        int version,
        String collection,
        List<String> collections,
        String signature,
        @Nullable R config,
        @Nullable R backupConfig,
        List<String> data,
        Map<String, JsonElement> attributes,
        SortedMap<String, IdentifiedMetric> metrics,
        SortedMap<String, IdentifiedHealthCheckResult> healthchecks
) {

}
