/*
 * Holds a device's sampling statistics, as one aggregate entry plus a list of per-group entries,
 * and turns them into JSON. The serializer writes an object with an "aggregate" object and a
 * "samplingGroups" array. It writes counts and rates directly as properties and passes each
 * Snapshot histogram to the Gson serialization context.
 */
package com.garvozo.ignition.gateway.opcua.server.api;

import com.codahale.metrics.Snapshot;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

public record SamplingMetrics(
    AggregateStats aggregateStats,
    List<SamplingGroupStats> samplingGroupStats
) {

    /**
     * Aggregate figures: request and monitored item counts, a histogram snapshot and mean and
     * one-minute throughput.
     */
    public record AggregateStats(
        int requestCount,
        int monitoredItemCount,
        Snapshot histogram,
        double meanThroughput,
        double oneMinuteThroughput
    ) {}

    /**
     * One sampling group's figures, adding its sampling interval, queue duration and overload
     * factor to the counts, histogram and throughput.
     */
    public record SamplingGroupStats(
        int requestCount,
        int samplingInterval,
        double queueDuration,
        double overloadFactor,
        Snapshot histogram,
        double meanThroughput,
        double oneMinuteThroughput
    ) {}

    /**
     * Register this for SamplingMetrics; each histogram's JSON shape depends on whatever the
     * context has registered for Snapshot.
     */
    public static class SamplingMetricsSerializer implements JsonSerializer<SamplingMetrics> {
        @Override
        public JsonElement serialize(SamplingMetrics metrics, Type type, JsonSerializationContext context) {
            JsonObject aggregateObject = new JsonObject();
            aggregateObject.addProperty("requestCount", metrics.aggregateStats().requestCount());
            aggregateObject.addProperty("monitoredItemCount", metrics.aggregateStats().monitoredItemCount());
            aggregateObject.add("histogram", context.serialize(metrics.aggregateStats().histogram()));
            aggregateObject.addProperty("meanThroughput", metrics.aggregateStats().meanThroughput());
            aggregateObject.addProperty("oneMinuteThroughput", metrics.aggregateStats().oneMinuteThroughput());

            JsonArray samplingGroupsArray = new JsonArray();
            // The array keeps list order, and an empty list gives an empty array, not a missing
            // key; a null list throws NullPointerException here.
            for (SamplingGroupStats group : metrics.samplingGroupStats()) {
                JsonObject groupObject = new JsonObject();
                groupObject.addProperty("requestCount", group.requestCount());
                groupObject.addProperty("samplingInterval", group.samplingInterval());
                groupObject.addProperty("queueDuration", group.queueDuration());
                groupObject.addProperty("overloadFactor", group.overloadFactor());
                groupObject.add("histogram", context.serialize(group.histogram()));
                groupObject.addProperty("meanThroughput", group.meanThroughput());
                groupObject.addProperty("oneMinuteThroughput", group.oneMinuteThroughput());
                samplingGroupsArray.add(groupObject);
            }

            // The result looks like {"aggregate": {...}, "samplingGroups": [{...}, ...]}.
            JsonObject object = new JsonObject();
            object.add("aggregate", aggregateObject);
            object.add("samplingGroups", samplingGroupsArray);
            return object;
        }
    }
}
