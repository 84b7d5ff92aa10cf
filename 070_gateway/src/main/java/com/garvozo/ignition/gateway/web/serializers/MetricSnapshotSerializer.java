package com.garvozo.ignition.gateway.web.serializers;

import com.codahale.metrics.Snapshot;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * Converts nanosecond timings to milliseconds and builds a 20-bucket histogram of percentages.
 */
public class MetricSnapshotSerializer implements JsonSerializer<Snapshot> {
    @Override
    public JsonElement serialize(Snapshot snapshot, Type typeOfSrc, JsonSerializationContext context) {

        // This serializer takes the input of a measurement of nanoseconds from Snapshot into milliseconds.
        // in terms of math, 10^6 nanoseconds = 1 millisecond ==> 1E6 ns = 1 ms.
        final double N_MS = 1E6;

        // Bucket count also fixes the length of the "buckets" array.
        int bucketCount = 20;

        JsonObject ret = new JsonObject();

        // for generating histogram, we'll need some buckets
        // We'll choose bucket sizes by max/bucketCount
        int[] buckets = new int[bucketCount];
        // Java already zero-fills new int arrays, so this fill changes nothing.
        Arrays.fill(buckets, 0);

        // add measurements
        ret.addProperty("max", snapshot.getMax() / N_MS);
        ret.addProperty("min", snapshot.getMin() / N_MS);
        ret.addProperty("p50", snapshot.getMedian() / N_MS);
        ret.addProperty("p75", snapshot.get75thPercentile() / N_MS);
        ret.addProperty("p95", snapshot.get95thPercentile() / N_MS);
        ret.addProperty("p98", snapshot.get98thPercentile() / N_MS);
        ret.addProperty("p99", snapshot.get99thPercentile() / N_MS);
        ret.addProperty("mean", snapshot.getMean() / N_MS);

        // assemble buckets. Bucket size will be the range.
        // distribute the sample values into the ranges according to that bucket size
        final long eachBucket = snapshot.getMax() / bucketCount;
        long[] values = snapshot.getValues();
        for (long v : values) {
            // A zero bucket width would divide by zero, so every value then goes into bucket 0.
            long placeIn = eachBucket == 0 ? 0L : v / eachBucket;
            // Values at or past the last boundary, including the max itself, are clamped into
            // bucket 19.
            int b = (int) Math.min((bucketCount - 1L), placeIn);
            buckets[b]++;
        }//for

        // format the buckets as percentage counts
        final double totalSize = values.length;
        for (int b = 0; b < bucketCount; b++) {
            // Counts become rounded percentages, so they may not total exactly 100; an empty
            // snapshot gives all zeros.
            buckets[b] = totalSize == 0.0 ? 0 : (int) Math.round(((double) buckets[b]) / totalSize * 100.0);
        }//for

        // add transformed bucket info
        ret.addProperty("bucketSize", eachBucket / N_MS);
        ret.add("buckets", context.serialize(buckets));
        ret.addProperty("type", "histogram");
        return ret;
    }

    /**
     * MetricTimerSerializer copies this schema for its histogram field, so edits change both.
     */
    public static final JsonObject SCHEMA = SchemaUtil.builder()
        .property("max", JsonType.NUMBER).required()
        .property("min", JsonType.NUMBER).required()
        .property("p50", JsonType.NUMBER).required()
        .property("p75", JsonType.NUMBER).required()
        .property("p95", JsonType.NUMBER).required()
        .property("p98", JsonType.NUMBER).required()
        .property("p99", JsonType.NUMBER).required()
        .property("mean", JsonType.NUMBER).required()

        .property("bucketSize", JsonType.NUMBER).required()
        .property("buckets", bucketSchema -> bucketSchema.type(JsonType.ARRAY).items(JsonType.NUMBER)).required()
        .property("type", schema -> schema.constant("histogram")).required()
        .build();

}
