package com.garvozo.ignition.gateway.history;

import java.util.List;

public class ErroredStoreAndForwardEngine implements StoreAndForwardEngine {
    String pipeline;
    Exception e;

    public ErroredStoreAndForwardEngine(String pipelineName, Exception error) {
        pipeline = pipelineName;
        e = error;
    }


    @Override
    public String getPipelineName() {
        return pipeline;
    }

    public boolean isAccepting() {
        return false;
    }

    public boolean acceptsData(HistoryFlavor dataType) {
        return true;
    }

    public boolean isLicensedFor(HistoryFlavor dataType) {
        return false;
    }

    /**
     * Every store attempt fails, so callers see the fault instead of losing data silently.
     */
    public void storeData(HistoricalData data) throws Exception {
        throw new Exception("The store and forward engine is faulted.");
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void startup() {
    }

    /**
     * Callers must handle null here, since it carries neither information nor a quarantine
     * manager.
     */
    @Override
    public List<DataSinkInformation> getInfo() {
        return null;
    }

    @Override
    public QuarantineManager getQuarantineManager() {
        return null;
    }
}
