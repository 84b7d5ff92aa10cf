package com.garvozo.ignition.gateway.history;

/**
 * Information about a batch of quarantined data.
 */
public interface QuarantinedDataInfo {

    /**
     * The id that uniquely identifies this data in a {@link DataSink}, to be used for
     * the ids parameter in {@link QuarantineManager#unquarantineData(java.util.List)}
     * and {@link QuarantineManager#deleteQuarantinedData(java.util.List)}.
     */
    public Long getId();

    /**
     * The number of data items in this batch.
     */
    public int getDataCount();

    /**
     * A string describing the data in this batch.
     */
    public String getDescription();

    /**
     * An error message describing why the data in this batch was quarantined.
     */
    public String getQuarantineReason();

}
