package com.garvozo.ignition.gateway.sqltags;

import com.garvozo.ignition.common.util.LoggerEx;

/**
 * Constants for adding context to log entries and MDC (mapped diagnostic context) keys with SLF4J
 */
public class TagConstants {

    /** Key used in MDC to store the name of the gateway. */
    public static final String MDC_GATEWAY_NAME = "gw-name";

    /** Key used in MDC to store the name of the tag provider. */
    public static final String MDC_PROVIDER_NAME = "tag-provider";

    /** Key used in MDC to store the name of the scan class */
    public static final String MDC_SCANCLASS = "scanclass";

    /** The base log string to be reused by all loggers */
    public static final String LOGGER_BASE = "Tags";

    // Debug logging for subscriptions
    public static final LoggerEx SUBSCRIPTIONS =
        LoggerEx.newBuilder()
            .build("tags.subscriptions");


    /**
     * Legacy provider logger names. The config and datatype manager names extend
     * "tags.legacy.provider" with a dotted suffix.
     */
    public static final String LOGGER_PROVIDER = "tags.legacy.provider";
    public static final String LOGGER_PROVIDER_CONFIG = "tags.legacy.provider.config";
    public static final String LOGGER_DATATYPEMGR = "tags.legacy.provider.datatypemanager";

    /**
     * Execution logger names. The scan class and tag names extend the execution name.
     */
    public static final String LOGGER_PROVIDER_EXECUTION = "tags.legacy.provider.execution";
    public static final String LOGGER_SCANCLASS = "tags.legacy.provider.execution.scanclass";
    public static final String LOGGER_TAG_EXECUTION = "tags.legacy.provider.execution.tag";

    /**
     * History logger names. All start with "tags.history", the value of LOGGER_HIST_BASE, and the
     * data loader name extends the query name.
     */
    public static final String LOGGER_HIST_PROVIDER = "tags.history.provider";
    public static final String LOGGER_HIST_BASE = "tags.history";
    public static final String LOGGER_HIST_QUERY = "tags.history.query";
    public static final String LOGGER_HIST_STORAGE = "tags.history.storage";
    public static final String LOGGER_HIST_BROWSE = "tags.history.browse";
    public static final String LOGGER_HIST_DATALOADER = "tags.history.query.dataloader";

    /**
     * Annotation logger names also start with the history prefix.
     */
    public static final String LOGGER_ANNOTATION_QUERY = "tags.history.annotation.query";
    public static final String LOGGER_ANNOTATION_STORAGE = "tags.history.annotation.storage";

}
