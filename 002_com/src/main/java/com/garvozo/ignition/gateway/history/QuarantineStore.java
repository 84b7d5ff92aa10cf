package com.garvozo.ignition.gateway.history;

/**
 * Data stores that quarantine data may implement this interface.
 */
public interface QuarantineStore {

    /**
     * Quarantines data, allowing it to be unquarantined later.
     */
    public void storeQuarantinedData(HistoricalData data, Exception cause) throws Exception;

}
