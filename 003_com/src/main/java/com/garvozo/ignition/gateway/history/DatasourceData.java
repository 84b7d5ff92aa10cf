package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.gateway.datasource.SRConnection;

/**
 * Data that is instructed to be stored to an SRConnection
 *
 */
public interface DatasourceData  extends HistoricalData
{
    /**
     * Custom history data pointing towards a Datasource.
     */
    HistoryFlavor FLAVOR = new HistoryFlavor("__datasourcedata__");
    
    /**
     * Persist the data on the given connection
     * @param conn the SRConnection to store data to
     * @throws Exception {@link Exception}
     */
    void storeToConnection(SRConnection conn) throws Exception;
}
