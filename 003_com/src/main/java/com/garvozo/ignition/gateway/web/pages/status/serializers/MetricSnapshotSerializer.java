/*
 * Turns a metrics Snapshot into JSON for a distribution chart: max, min and five percentiles
 * scaled down by one million, plus a histogram of the sampled values in 20 equal-width buckets,
 * each given as a rounded percentage of the sample count.
 */
package com.garvozo.ignition.gateway.web.pages.status.serializers;

import com.codahale.metrics.Snapshot;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Arrays;

public class MetricSnapshotSerializer implements JsonSerializer<Snapshot> {
    @Override
    public JsonElement serialize(Snapshot snapshot, Type typeOfSrc, JsonSerializationContext context) {
        final int bucketCount = 20;
        JsonObject ret = new JsonObject();
        int[] buckets = new int[bucketCount];

        Arrays.fill(buckets,0);

        // Every reported figure is divided by this 1e6; for nanosecond samples the results are in
        // milliseconds.
        double nanos = 1e6;

        ret.addProperty("max",snapshot.getMax()/nanos);
        ret.addProperty("min", snapshot.getMin()/nanos);
        ret.addProperty("p50",snapshot.getMedian()/nanos);
        ret.addProperty("p75",snapshot.get75thPercentile()/nanos);
        ret.addProperty("p95",snapshot.get95thPercentile()/nanos);
        ret.addProperty("p98",snapshot.get98thPercentile()/nanos);
        ret.addProperty("p99",snapshot.get99thPercentile()/nanos);



        // Integer division sets the bucket width: a max of 1000 gives width 50, so a value of 120
        // lands in bucket 2, and the max itself, 1000 / 50 = 20, is clamped into the last bucket,
        // 19.
        long eachBucket = snapshot.getMax()/bucketCount;
        long[] values = snapshot.getValues();
        for (long v: values) {
            // a max below the bucket count gives zero-width buckets
            int b = eachBucket == 0 ? 0 : (int)Math.min(bucketCount-1, (v/eachBucket));
            buckets[b]++;
        }

        // With an empty snapshot the total is zero, each ratio is NaN, and Math.round turns it
        // into 0, so every bucket reads 0; rounding also means the buckets need not sum to exactly
        // 100.
        double total = values.length;
        for (int b = 0; b < bucketCount; b++) {
            buckets[b] = (int)Math.round(((double)buckets[b]/total)*100.0);
        }

        // The bucket width is scaled by the same 1e6 as the other figures.
        ret.addProperty("bucketSize",eachBucket/nanos);
        ret.add("buckets",context.serialize(buckets));

        return ret;
    }
}
