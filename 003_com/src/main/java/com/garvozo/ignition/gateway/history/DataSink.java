package com.garvozo.ignition.gateway.history;

import java.util.List;

import javax.annotation.Nullable;

/**
 * An object which exposes capabilities for consuming historical data
 * by way of the HistoryStorer interface.
 */
public interface DataSink extends HistoryStorer
{
    /**
     * Filled with a sink name by String.format, e.g. "X" gives StoreAndForward.Sink.X.
     */
    String LOG_NAME_TEMPLATE = "StoreAndForward.Sink.%s";


    /**
     * Return the name of the pipeline in which this data sink is a member. This name should not change between restarts.
     */
    String getPipelineName();

    /**
     * Perform necessary startup operations.
     */
    void startup();

    /**
     * Perform any necessary shutdown operations
     */
    void shutdown();

    /**
     * Returns true if storing data is currently possible.
     */
    boolean isAccepting();

    /**
     * Returns information about this DataSink, for use in reporting.  This may
     * include information about storage/forwarding statistics, and descendent
     * DataSinks.
     */
    List<DataSinkInformation> getInfo();

    /**
     * Return the quarantine manager, if defined.
     */
    @Nullable
    QuarantineManager getQuarantineManager();

    /**
     * Defaults to the implementing class's simple name, so two sinks of the same class share a log
     * name unless one overrides this.
     */
    default String getLogName() {
        return getClass().getSimpleName();
    }
}
