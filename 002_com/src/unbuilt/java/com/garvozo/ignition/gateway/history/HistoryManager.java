package com.garvozo.ignition.gateway.history;

import java.util.List;

/**
 * Routes history data to registered sinks and exposes their status and quarantine.
 */
public interface HistoryManager {

    public void registerSink(DataSink sink);

    /**
     * When delete is true, the sink's stored data is also removed.
     */
    public void unregisterSink(DataSink sink, boolean delete);


    /**
     * Store data into all data sinks matching the logger parameter.
     *
     * @param data the data object to push into the store
     */
    public void storeHistory(String loggerName, HistoricalData data) throws IllegalArgumentException, Exception;


    /**
     * Get a list of all stores that match the history flavor specified.
     */
    public List<String> getStores(HistoryFlavor flavor);


    /**
     * Get status information for the sink with the provided id.
     */
    public List<DataSinkInformation> getStatusInfo(String id);


    /**
     * Get a list of all quarantined data in the sink with the provided id
     */
    public List<QuarantinedDataInfo> getQuarantinedDataInfo(String id);

    /**
     * Unquarantine data in the sink with the given id. The quarantined data info ids specify what to unquarantine.
     */
    public void unquarantineData(String id, List<Long> infoIds);

    /**
     * Delete quarantined data in the sink with the given id. The quarantined data info ids specify what to delete.
     */
    public void deleteQuarantinedData(String id, List<Long> infoIds);


}
