/*
 * Resolves a fixed list of alias-to-id pairs against a snapshot of the default shared metric
 * registry. gather fills each id with an optional parameter, drops ids with no registered metric,
 * and returns the rest sorted by alias, each wrapped with the id it was found under.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Metric;
import com.codahale.metrics.SharedMetricRegistries;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;

public class MetricCollectionGenerator {

    public record NamedMetric(String alias, String id) {
    }

    private final List<NamedMetric> metrics;

    public MetricCollectionGenerator(List<NamedMetric> metrics) {
        this.metrics = metrics;
    }

    public List<String> getAliases() {
        // Kept in list order, unsorted, and includes aliases whose metric is not registered.
        return metrics.stream().map(NamedMetric::alias).toList();
    }

    public SortedMap<String, IdentifiedMetric> gather(@Nullable String parameter) {
        if (metrics.isEmpty()) {
            return Collections.emptySortedMap();
        }

        Map<String, Metric> allMetrics = SharedMetricRegistries.getDefault().getMetrics();

        // When two entries share an alias, the one earlier in the list wins; a null parameter
        // leaves each id unchanged.
        return metrics.stream().map(m -> {
            String id = parameter != null ? m.id.formatted(parameter) : m.id;
            Metric metric = allMetrics.get(id);
            Optional<Pair<String, IdentifiedMetric>> opt = Optional.empty();
            if (metric != null) {
                opt = Optional.of(Pair.of(m.alias, new IdentifiedMetric(id, metric)));
            }
            return opt;
        }).flatMap(Optional::stream).collect(Collectors.toMap(Pair::getLeft, Pair::getRight, (a, b) -> a, TreeMap::new));
    }

}
