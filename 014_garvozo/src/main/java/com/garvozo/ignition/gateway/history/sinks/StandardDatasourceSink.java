/*
 * Wraps one datasource in an aggregate sink that starts with no children and then gets a single
 * RecordDatasourceSink for the same datasource.
 */
package com.garvozo.ignition.gateway.history.sinks;

import com.garvozo.ignition.gateway.history.DataSink;
import com.garvozo.ignition.gateway.history.sf.sinks.AggregateSink;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class StandardDatasourceSink extends AggregateSink {
    public StandardDatasourceSink(GatewayContext context, String dataSource) {
        super(dataSource, new DataSink[0]);
        this.addSink(new RecordDatasourceSink(context, dataSource));
    }
}
