/*
 * Rebuilds a HistoricalData object from value data that pairs with this schema.
 */
package com.garvozo.ignition.gateway.history;

import java.io.Serializable;

public interface CacheOptimizedSchema extends Serializable {

    public HistoricalData createData(Object valueData) throws Exception;

}
