/*
 * Holds one driver's polling statistics and turns them into JSON through the nested serializer. A
 * PollingMetrics bundles three things: one AggregateStats covering all requests, a list of
 * RateStats, and a concurrent request count. Nothing is computed here, because every number
 * arrives already derived from the constructor's caller. The serializer reads the aggregate block
 * first, then each list entry, then the count. It emits an object with the keys aggregate, rates
 * and concurrentRequests, in that order.
 */
package com.garvozo.xopc.driver.api;

import com.codahale.metrics.Snapshot;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

@Deprecated
public class PollingMetrics {
    /**
     * Totals across all requests. The serializer dereferences this without a null check, so it
     * must be set before serialization.
     */
    public final AggregateStats aggregateStats;
    /**
     * Holds the caller's list reference as given, not a copy. Entries added later by the caller
     * still appear in the rates array, and the list must be non-null when serialized.
     */
    public final List<RateStats> rateStatsList;
    /**
     * Emitted as the top-level concurrentRequests property, next to the aggregate and rates
     * entries.
     */
    public final int concurrentRequests;

    public PollingMetrics(
        AggregateStats aggregateStats,
        List<RateStats> rateStatsList,
        int concurrentRequests
    ) {
        this.aggregateStats = aggregateStats;
        this.rateStatsList = rateStatsList;
        this.concurrentRequests = concurrentRequests;
    }

    /**
     * Values for the whole driver. The serializer writes them under aggregate, using the same keys
     * as the fields.
     */
    public static class AggregateStats {
        public final int itemCount;
        public final int requestCount;
        /**
         * The JSON form of this snapshot comes from whatever serializer the Gson context has for
         * Snapshot, not from code in this class.
         */
        public final Snapshot histogram;
        /**
         * The throughput and response-time fields are boxed Doubles, so callers may pass null.
         * They are handed to addProperty unchanged.
         */
        public final Double meanThroughput;
        public final Double oneMinuteThroughput;
        public final Double meanResponseTime;

        public AggregateStats(
            int itemCount,
            int requestCount,
            Snapshot histogram,
            Double meanThroughput,
            Double oneMinuteThroughput,
            Double meanResponseTime
        ) {
            this.itemCount = itemCount;
            this.requestCount = requestCount;
            this.histogram = histogram;
            this.meanThroughput = meanThroughput;
            this.oneMinuteThroughput = oneMinuteThroughput;
            this.meanResponseTime = meanResponseTime;
        }
    }

    /**
     * Same shape as AggregateStats, except that rate takes the place of itemCount. Each instance
     * becomes one element of the rates array.
     */
    public static class RateStats {
        public final int rate;
        public final int requestCount;
        public final Snapshot histogram;
        public final Double meanThroughput;
        public final Double oneMinuteThroughput;
        public final Double meanResponseTime;

        public RateStats(
            int rate,
            int requestCount,
            Snapshot histogram,
            Double meanThroughput,
            Double oneMinuteThroughput,
            Double meanResponseTime
        ) {
            this.rate = rate;
            this.requestCount = requestCount;
            this.histogram = histogram;
            this.meanThroughput = meanThroughput;
            this.oneMinuteThroughput = oneMinuteThroughput;
            this.meanResponseTime = meanResponseTime;
        }
    }

    /**
     * To take effect, this serializer must be registered with the Gson builder for the
     * PollingMetrics type.
     */
    public static class PollingMetricsSerializer implements JsonSerializer<PollingMetrics> {
        @Override
        public JsonElement serialize(
            PollingMetrics src,
            Type typeOfSrc,
            JsonSerializationContext context
        ) {
            JsonObject aggregateObject = new JsonObject();
            aggregateObject.addProperty(
                "itemCount",
                src.aggregateStats.itemCount
            );
            aggregateObject.addProperty(
                "requestCount",
                src.aggregateStats.requestCount
            );
            // The histogram goes through the context rather than addProperty, because a Snapshot
            // is an object rather than a primitive.
            aggregateObject.add(
                "histogram",
                context.serialize(src.aggregateStats.histogram)
            );
            aggregateObject.addProperty(
                "meanThroughput",
                src.aggregateStats.meanThroughput
            );
            aggregateObject.addProperty(
                "oneMinuteThroughput",
                src.aggregateStats.oneMinuteThroughput
            );
            aggregateObject.addProperty(
                "meanResponseTime",
                src.aggregateStats.meanResponseTime
            );

            // Each RateStats maps to an object with the aggregate's six-key pattern, with rate in
            // place of itemCount. List order is kept, so entries with rates 1000 and 5000 become
            // two array elements in that order.
            JsonArray ratesArray = new JsonArray();
            src.rateStatsList.stream()
                .map(
                    rateStats -> {
                        JsonObject stats = new JsonObject();
                        stats.addProperty(
                            "rate",
                            rateStats.rate
                        );
                        stats.addProperty(
                            "requestCount",
                            rateStats.requestCount
                        );
                        stats.add(
                            "histogram",
                            context.serialize(rateStats.histogram)
                        );
                        stats.addProperty(
                            "meanThroughput",
                            rateStats.meanThroughput
                        );
                        stats.addProperty(
                            "oneMinuteThroughput",
                            rateStats.oneMinuteThroughput
                        );
                        stats.addProperty(
                            "meanResponseTime",
                            rateStats.meanResponseTime
                        );
                        return stats;
                    }
                )
                .forEach(ratesArray::add);

            // The root object is built only after both parts exist, so aggregate precedes rates in
            // the output.
            JsonObject object = new JsonObject();
            object.add(
                "aggregate",
                aggregateObject
            );
            object.add(
                "rates",
                ratesArray
            );
            object.addProperty(
                "concurrentRequests",
                src.concurrentRequests
            );
            return object;
        }
    }
}
