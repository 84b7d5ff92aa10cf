/*
 * Holds the shared loggers for the tag subsystem as static constants. Each logger is built once
 * when the class loads and is named within a dotted tags hierarchy. The names are grouped by their
 * second segment (execution, management, storage and subscriptions), and some are nested further,
 * for example tags.subscriptions.provider.nodes under tags.subscriptions.provider. The class also
 * defines the string key provider, which none of the loggers here refers to.
 */
package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.util.LoggerEx;

public class TagLoggers {

    public static final String MDC_PROVIDER = "provider";

    public static final LoggerEx EXEC_CORE                  = LoggerEx.newBuilder().build("tags.execution.core");
    /**
     * Named tags.execution.subscriptions, which is separate from SUBSCRIPTIONS below, named
     * tags.subscriptions.
     */
    public static final LoggerEx EXEC_SUBSCRIPTIONS         = LoggerEx.newBuilder().build("tags.execution.subscriptions");
    public static final LoggerEx EXEC_TYPEMANAGER           = LoggerEx.newBuilder().build("tags.execution.typeManager");
    public static final LoggerEx EXEC_VALUES                = LoggerEx.newBuilder().build("tags.execution.values");
    public static final LoggerEx EXEC_ACTORS                = LoggerEx.newBuilder().build("tags.execution.actors");

    public static final LoggerEx MGMT_PROVIDER              = LoggerEx.newBuilder().build("tags.management.provider");
    /**
     * Query logging has its own name nested under the provider logger's name.
     */
    public static final LoggerEx MGMT_PROVIDER_QUERY        = LoggerEx.newBuilder().build("tags.management.provider.query");
    public static final LoggerEx MGMT_LICENSE               = LoggerEx.newBuilder().build("tags.management.license");

    public static final LoggerEx STORAGE                    = LoggerEx.newBuilder().build("tags.storage");
    /**
     * The batch operations name is nested under tags.storage.
     */
    public static final LoggerEx STORAGE_BATCH              = LoggerEx.newBuilder().build("tags.storage.batchoperations");

    public static final LoggerEx SUBSCRIPTIONS              = LoggerEx.newBuilder().build("tags.subscriptions");
    public static final LoggerEx SUBSCRIPTIONS_PROVIDER     = LoggerEx.newBuilder().build("tags.subscriptions.provider");
    /**
     * Node and event logging are two separate children of tags.subscriptions.provider.
     */
    public static final LoggerEx SUBSCRIPTIONS_PROVIDER_NODES = LoggerEx.newBuilder().build("tags.subscriptions.provider.nodes");
    public static final LoggerEx SUBSCRIPTIONS_PROVIDER_EVENTS = LoggerEx.newBuilder().build("tags.subscriptions.provider.events");
    public static final LoggerEx SUBSCRIPTIONS_CSESSIONS    = LoggerEx.newBuilder().build("tags.subscriptions.clientsessions");

}
