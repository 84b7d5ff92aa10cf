package com.garvozo.ignition.common.sqltags.history;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumerator of all supported aggregation modes.
 */
public enum AggregationMode implements Aggregate {


    /**
     * A type-specific flavor of this mode must be implemented in the Historical
     * Provider.
     */
    Average(0x0004),

    /**
     * For scalar values, the minimum and maximum values will be returned as
     * two samples in the result set. This means that the TagHistorySet will
     * contain 2x the samples as the returnSize.
     */
    MinMax(0x81000000),

    /**
     * Returns the value closest to the startDate and then value at each
     * interval and possibly the value closest to the endDate.
     */
    LastValue(0x0000),

    /**
     * Returns the simple average of all values including those at the start
     * and end date.  This is different from {@link #Average} because that
     * algorithm computes the area under the value curve rather than a mean.
     */
    SimpleAverage(0x0003),

    /**
     * Ids are compared by fromId, so every constant needs a distinct id; ids are not contiguous or
     * ordered.
     */
    Sum(0x0002),
    Minimum(0x0008),

    Maximum(0x000a),

    /**
     * Summed duration of value being true. Other values are ignored.
     */
    DurationOn(0x81000001),

    /**
     * Summed duration of value being false. Other values are ignored.
     */
    DurationOff(0x81000010),

    /**
     * Count of DurationOn intervals
     */
    CountOn(0x81000011),

    /**
     * Count of DurationOff intervals
     */
    CountOff(0x81000100),

    /**
     * Count of values between start and end date
     */
    Count(0x0005),

    /**
     * Maximum value minus minimum value.
     */
    Range(0x81000101),

    Variance(0x81000110),

    StdDev(0x81000111),

    PctGood(0x81001000),

    PctBad(0x81001001),

    ;

    // valueOf is final and built-in, so add a custom lookup method for case-insensitive matching.
    private static Map<String,AggregationMode> lookupTable;

    /**
     * Synchronized so the lazily built table is filled by one thread only. A null or unknown name
     * throws IllegalArgumentException rather than returning null.
     */
    public synchronized static AggregationMode valueOfCaseInsensitive(String name) {
        if (lookupTable == null) {
            lookupTable = new HashMap<>();

            for (AggregationMode v : values()) {
                // Keys use the default-locale toLowerCase, the same conversion applied to the
                // lookup name below, so the two stay consistent.
                lookupTable.put(v.name().toLowerCase(), v);
            }
        }

        AggregationMode ret = name == null ? null : lookupTable.get(name.toLowerCase());
        if (ret == null) {
            throw new IllegalArgumentException(String.format("AggregationMode '%s' does not exist.", name));
        }

        return ret;
    }

    /**
     * Linear scan over all constants; returns null, not an exception, when no mode has this id.
     */
    public static AggregationMode fromId(int id) {
        for (AggregationMode mode : values()) {
            if (mode.getId() == id) {
                return mode;
            }
        }
        return null;
    }

    int id;

    AggregationMode(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getDesc() {
        // Always empty for built-in modes; callers that need a label should use getName.
        return "";
    }
}
