package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.gateway.datasource.SRConnection;

@Deprecated(since = "8.3.0")
public interface DatasourceData extends HistoricalData {

    // Writes this data to the given connection; unsupported unless overridden
    default void storeToConnection(SRConnection conn) throws Exception {
        throw new UnsupportedOperationException("This flavor does not support writing to a connection.");
    }
}
