/*
 * Turns a metrics Snapshot into a JSON object holding min, max and percentile values, a bucket
 * width, and a fixed-length array of bucket shares. The values and the width are divided by one
 * million. Each bucket holds its range's share of the snapshot's values as a whole-number
 * percentage. A null snapshot gives zeros and an all-zero bucket array of the same length.
 */
package com.garvozo.ignition.gateway.web.components.react;

import com.codahale.metrics.Snapshot;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a snapshot and returns data in a format that
 * ignition's react histogram expects
 *
 */
public class HistogramData {

    private final Snapshot snapshot;
    private int bucketCount;
    
    public HistogramData(Snapshot snapshot) {
        // The default is 20 buckets.
        this(snapshot, 20);
    }

    public HistogramData(Snapshot snapshot, int bucketCount) {
        this.snapshot = snapshot;
        this.bucketCount = bucketCount;
    }

    public void setBucketCount(int bucketCount) {
        this.bucketCount = bucketCount;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject ret = new JSONObject();
        // bucketCount must be positive: a negative count fails array creation, and zero makes the
        // width division throw ArithmeticException when a snapshot is present.
        int[] buckets = new int[bucketCount];
        Arrays.fill(buckets, 0);
        double nanos = 1000000;
        if (snapshot != null) {
            ret.put("max", snapshot.getMax() / nanos);
            ret.put("min", snapshot.getMin() / nanos);
            ret.put("p50", snapshot.getMedian() / nanos);
            ret.put("p75", snapshot.get75thPercentile() / nanos);
            ret.put("p95", snapshot.get95thPercentile() / nanos);
            ret.put("p98", snapshot.get98thPercentile() / nanos);
            ret.put("p99", snapshot.get99thPercentile() / nanos);

            // Bucket width is max divided by bucketCount, using integer division; for example max
            // 1000 with 20 buckets gives 50. The width is at least 1, so a max below bucketCount
            // still gives a usable width.
            long eachBucket = Math.max(1, snapshot.getMax() / bucketCount);

            long[] values = snapshot.getValues();

            for (long v : values) {
                // Values at or past the start of the last bucket are clamped into it; with width
                // 50 and 20 buckets, a value of 1000 gives 20, which is clamped to 19.
                int b = (int) Math.min(bucketCount - 1, v / eachBucket);
                buckets[b]++;
            }

            double total = values.length;
            for (int b = 0; b < bucketCount; b++) {
                // Counts become rounded percentages of all values; 7 of 40 gives 17.5, which
                // rounds to 18, so the buckets need not sum to exactly 100. With no values, 0/0.0
                // is NaN and Math.round turns it into 0.
                buckets[b] = (int) Math.round(buckets[b] / total * 100);
            }

            ret.put("bucketSize", eachBucket / nanos);

        } else {
            ret.put("max", 0);
            ret.put("min", 0);
            ret.put("p50", 0);
            ret.put("p75", 0);
            ret.put("p95", 0);
            ret.put("p98", 0);
            ret.put("p99", 0);
            ret.put("bucketSize", 0 );
        }

        ret.put("buckets", new JSONArray(buckets));
        return ret;
    }
    
    
}
