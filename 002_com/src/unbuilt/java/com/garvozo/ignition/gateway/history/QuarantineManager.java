package com.garvozo.ignition.gateway.history;

import java.util.List;

/**
 * QuarantineManagers provide a means for managing quarantined data.
 */
public interface QuarantineManager {

    /**
     * Get information on all stored quarantined data
     */
    public List<QuarantinedDataInfo> getQuarantinedDataInfo();

    /**
     * Get the number of quarantined data items.
     */
    public int getQuarantinedDataCount();

    /**
     * Return quarantined data to the source pipeline for reprocessing.
     *
     * @param ids the info ids that indicate what data to unquarantine
     */
    public void unquarantineData(List<Long> ids);

    /**
     * Purge quarantined data from this store.
     *
     * @param ids the info ids that indicate what data to delete
     */
    public void deleteQuarantinedData(List<Long> ids);

}
