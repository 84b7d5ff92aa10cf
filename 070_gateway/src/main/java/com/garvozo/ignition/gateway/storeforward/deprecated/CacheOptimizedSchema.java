/*
 * Rebuilds HistoricalData from the value payload that CacheOptimizedData.getValueData produced.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import java.io.Serializable;

@Deprecated(since = "8.3.0")
public interface CacheOptimizedSchema extends Serializable {

    HistoricalData createData(Object valueData) throws Exception;
}
