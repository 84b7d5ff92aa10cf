/*
 * Standard engine whose aggregate target sink gets a single record-datasource sink for the
 * engine's current pipeline name, added through the configureTargetSink hook that updateSettings
 * calls when it builds a new sink.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.gateway.history.sf.sinks.AggregateSink;
import com.garvozo.ignition.gateway.history.sinks.RecordDatasourceSink;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class StandardDatasourceSFEngine extends StandardStoreAndForwardEngine {
    GatewayContext context;

    public StandardDatasourceSFEngine(GatewayContext context, String pipelineName, String engineName) {
        super(context, pipelineName, engineName);
        this.context = context;
    }

    @Override
    protected void configureTargetSink(AggregateSink sink) {
        sink.addSink(new RecordDatasourceSink(context, getPipelineName()));
    }
}
