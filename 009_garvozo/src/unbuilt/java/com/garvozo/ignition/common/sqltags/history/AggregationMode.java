/*
 * Names the aggregation applied to tag history query results.
 */
package com.garvozo.ignition.common.sqltags.history;

public enum AggregationMode {
    Average,
    MinMax,
    LastValue,
    SimpleAverage
}
