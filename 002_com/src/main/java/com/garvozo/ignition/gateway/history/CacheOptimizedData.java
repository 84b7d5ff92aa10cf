package com.garvozo.ignition.gateway.history;

/**
 * An extension of HistoricalData that provides optimized storage by separating schema and value data.
 */
public interface CacheOptimizedData extends HistoricalData {

    /**
     * The schema can be shared, while the value data holds only this record's values.
     */
    public CacheOptimizedSchema getSchema();

    public Object getValueData();

}
