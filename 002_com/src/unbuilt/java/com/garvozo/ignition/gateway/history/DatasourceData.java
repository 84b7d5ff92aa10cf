package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.gateway.datasource.SRConnection;

import java.io.Serializable;

/**
 * Data that can be stored to a JDBC datasource.
 */
public interface DatasourceData extends HistoricalData, Serializable {

    /**
     * The flavor of this data- a constant that represents this type.
     */
    public final static HistoryFlavor FLAVOR = new HistoryFlavor("__datasourcedata__");

    /**
     * Write the data to the datasource using the provided connection.
     * This method should not close the connection, and should throw an exception if there is one.
     * It is up to the implementing class to determine batching.
     */
    public void storeToConnection(SRConnection conn) throws Exception;

}
