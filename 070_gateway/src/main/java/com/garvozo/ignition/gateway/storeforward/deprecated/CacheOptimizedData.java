/*
 * Data split into a reusable schema and a separate value payload.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

@Deprecated(since = "8.3.0")
public interface CacheOptimizedData extends HistoricalData {

    CacheOptimizedSchema getSchema();

    Object getValueData();
}
