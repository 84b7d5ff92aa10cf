/*
 * Maps short aliases to health check names in the default shared registry and, on request, runs
 * only those checks. Results are keyed and sorted by alias, each carrying the registry name it
 * came from.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.health.SharedHealthCheckRegistries;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class HealthcheckCollectionGenerator {

    public record NamedHealthcheck(String alias, String id) {
    }

    private final List<NamedHealthcheck> healthchecks;

    public HealthcheckCollectionGenerator(List<NamedHealthcheck> healthchecks) {
        this.healthchecks = healthchecks;
    }

    public List<String> getAliases() {
        return healthchecks.stream().map(NamedHealthcheck::alias).sorted().toList();
    }

    public SortedMap<String, IdentifiedHealthCheckResult> gather(@Nullable String parameter) {
        if (healthchecks.isEmpty()) {
            return Collections.emptySortedMap();
        }

        Map<String, String> nameToAlias = new HashMap<>();
        for (NamedHealthcheck hc : healthchecks) {
            // Each id is a format template: with parameter "main", an id "db.%s.status" becomes
            // "db.main.status". If two entries produce the same name, the later alias overwrites
            // the earlier.
            String name = parameter != null ? hc.id.formatted(parameter) : hc.id;
            nameToAlias.put(name, hc.alias);
        }

        HealthCheckRegistry registry = SharedHealthCheckRegistries.getDefault();
        // Mapped names with no registered check are neither run nor returned; if two results map
        // to one alias, the first collected is kept.
        return registry.runHealthChecks((name, healthCheck) -> nameToAlias.containsKey(name))
                .entrySet().stream()
                .collect(Collectors.toMap(e -> nameToAlias.get(e.getKey()), e -> new IdentifiedHealthCheckResult(e.getKey(), e.getValue()), (a, b) -> a, TreeMap::new));
    }
}
