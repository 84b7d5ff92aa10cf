package com.garvozo.ignition.gateway.history;

import java.util.List;

/**
 * DataSinks are data pipelines on the store-and-forward system.
 * They represent a place to send historical data, and handle storage and quarantining partially.
 * They can also provide information about themselves.
 */
public interface DataSink extends HistoryStorer {

    /**
     * ROOT_LOGGER prefixes every sink logger. Pipeline "p" and source "s" give
     * "StoreAndForward.p.s".
     */
    public final static String ROOT_LOGGER = "StoreAndForward";
    /**
     * Logger name format, where the two placeholders, in order, are the pipeline name and the source name.
     */
    public final static String LOG_NAME_TEMPLATE = ROOT_LOGGER + ".%s.%s";

    /**
     * Get the name of this pipeline.
     */
    public String getPipelineName();

    /**
     * This method should be implemented in order to properly start the source.
     */
    public void startup();

    /**
     * This method should be implemented in order to properly shutdown the source.
     */
    public void shutdown();

    /**
     * Return whether or not this source is accepting data.
     */
    public boolean isAccepting();

    /**
     * Get status information on this source.
     * Messages should be localizable rather than plain text.
     */
    public List<DataSinkInformation> getInfo();

    /**
     * Manages data this sink has quarantined.
     */
    public QuarantineManager getQuarantineManager();

}
