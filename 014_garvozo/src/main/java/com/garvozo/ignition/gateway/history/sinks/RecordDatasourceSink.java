/*
 * A datasource sink for record data: it claims any flavor compatible with DatasourceData.FLAVOR,
 * rejects a null flavor, reports itself licensed for every flavor, and stores each item by letting
 * the DatasourceData write itself through the given connection.
 */
package com.garvozo.ignition.gateway.history.sinks;

import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.history.DatasourceData;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.sf.sinks.AbstractDatasourceSink;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class RecordDatasourceSink extends AbstractDatasourceSink {
    public RecordDatasourceSink(GatewayContext context, String dataSource) {
        super(context, dataSource);
    }

    protected String getDescriptionKey() {
        return "StoreAndForward.DataSinks.Datasource.RecordSink.Name";
    }

    public boolean acceptsData(HistoryFlavor dataType) {
        return dataType != null && dataType.isCompatible(DatasourceData.FLAVOR);
    }

    public boolean isLicensedFor(HistoryFlavor dataType) {
        return true;
    }

    /**
     * Precondition: data must be a DatasourceData, as acceptsData admits; any other HistoricalData
     * type throws ClassCastException here.
     */
    protected void storeDataToDatasource(SRConnection conn, HistoricalData data) throws Exception {
        ((DatasourceData) data).storeToConnection(conn);
    }
}
