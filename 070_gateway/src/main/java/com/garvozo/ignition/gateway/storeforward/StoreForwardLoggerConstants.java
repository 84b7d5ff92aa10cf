package com.garvozo.ignition.gateway.storeforward;

/**
 * The logger names are built from LOGGER_BASE, so changing the base renames all the child loggers
 * together.
 */
public final class StoreForwardLoggerConstants {
    /**
     * The base logger for all Store and Forward functionality.
     */
    public static final String LOGGER_BASE = "store.forward";
    /**
     * An additional logger for engine-specific operations.
     */
    public static final String LOGGER_ENGINE = LOGGER_BASE + ".engine";
    /**
     * An additional logger for sink-specific operations.
     */
    public static final String LOGGER_SINK = LOGGER_BASE + ".sink";
    /**
     * An additional logger for store-specific operations.
     */
    public static final String LOGGER_STORE = LOGGER_BASE + ".store";

    // MDC keys

    /**
     * The currently executing Pipeline while sweeping stores for data.
     */
    public static final String MDC_PIPELINE = "sf-pipeline";
    /**
     * The sinkId for the sink instance attempting to do work on behalf of a module.
     */
    public static final String MDC_SINK = "sink";
    /**
     * The storeId for the event store associated with a sink.
     */
    public static final String MDC_STORE = "store";
    /**
     * The specific engine id for this transaction to {@link #MDC_SINK}.
     */
    public static final String MDC_ENGINE = "engine";
    /**
     * The signature of the flavor.
     */
    public static final String MDC_FLAVOR = "flavor-signature";

    /**
     * Not instantiable; the class holds constants only.
     */
    private StoreForwardLoggerConstants() {

    }
}
