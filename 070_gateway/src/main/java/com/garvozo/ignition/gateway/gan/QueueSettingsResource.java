/*
 * Singleton config resource that holds one QueueSettings per Gateway Network queue, and defaults
 * to the five built-in queues listed in INTERNAL_QUEUE_IDS. META registers the type, that default
 * set and an OpenAPI schema exposing queueId, maxActive and timeoutMillis per item. toProperties
 * turns one queue's settings into the keys maxoutstanding, tasktimeout and tasksendtimeout, and
 * falls back to -1 and the default timeout for an ID that is not configured. getQueueIds lists the
 * configured IDs, and QueueSettingsMigrationStrategy builds an instance from legacy rows.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;

import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

/**
 * The resource type for the queue settings of Gateway Network messages.
 *
 * @param queueSettings the list of queue settings.
 */
public record QueueSettingsResource(Set<QueueSettings> queueSettings) {

    /**
     * The base of all derived timeouts, 60000 ms: diagnostic is 5 × 60000 = 300000, and long-wait
     * and proxy are each 60 × 60000 = 3,600,000.
     */
    public static final long DEFAULT_TIMEOUT_MILLIS = 60000L;
    public static final long RPC_RETURN_TIMEOUT_MILLIS = 60000L;
    public static final long DIAGNOSTIC_TIMEOUT_MILLIS = 5 * DEFAULT_TIMEOUT_MILLIS;
    public static final long LONG_WAIT_TIMEOUT_MILLIS = 60 * DEFAULT_TIMEOUT_MILLIS;
    public static final long PROXY_TIMEOUT_MILLIS = 60 * DEFAULT_TIMEOUT_MILLIS;
    public static final String QUEUE_SETTINGS = "gateway-network-queue-settings";
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", QUEUE_SETTINGS);
    /**
     * Built-in queue IDs; the default config below and the migration's fixed cases use exactly
     * these five strings.
     */
    public static final List<String> INTERNAL_QUEUE_IDS = List.of(
        "_default_",
        "diagnosticInfoQueue",
        "longWaitQueue",
        "_proxy_",
        "_rpcReturn_"
    );

    /**
     * Set.of throws on duplicate elements, but these five differ in queueId; its iteration order
     * is unspecified. The schema covers three of the five record components, leaving out
     * friendlyName and description.
     */
    public static final ResourceTypeMeta<QueueSettingsResource> META =
        ResourceTypeMeta.newBuilder(QueueSettingsResource.class)
            .resourceType(RESOURCE_TYPE)
            .defaultConfig(new QueueSettingsResource(Set.of(
                new QueueSettings(
                    "_default_",
                    -1,
                    DEFAULT_TIMEOUT_MILLIS,
                    "Default Queue",
                    "Generic Gateway Network queue"
                ),
                new QueueSettings(
                    "diagnosticInfoQueue",
                    -1,
                    DIAGNOSTIC_TIMEOUT_MILLIS,
                    "Diagnostic Info Queue",
                    "Handles gateway network diagnostic information messages"
                ),
                new QueueSettings(
                    "longWaitQueue",
                    -1,
                    LONG_WAIT_TIMEOUT_MILLIS,
                    "Long Wait Queue",
                    "Handles messages that take up to an hour to deliver"
                ),
                new QueueSettings(
                    "_proxy_",
                    -1,
                    PROXY_TIMEOUT_MILLIS,
                    "Proxy Queue",
                    "Forwards requests through a proxy Gateway"
                ),
                new QueueSettings(
                    "_rpcReturn_",
                    -1,
                    RPC_RETURN_TIMEOUT_MILLIS,
                    "Call Results Queue",
                    "Handles results for remote service calls over the Gateway Network"
                )
            )))
            .buildRouteDelegate(routes ->
                routes.configSchema(builder -> builder.property(
                    "queueSettings",
                    subSchema -> subSchema.type(JsonType.ARRAY)
                        .items(item -> item.property("queueId", JsonType.STRING, "The queue ID")
                            .property(
                                "maxActive",
                                JsonType.INTEGER,
                                "The maximum number of active messages allowed in the queue"
                            )
                            .property(
                                "timeoutMillis",
                                JsonType.NUMBER,
                                "The timeout in milliseconds for messages in the queue"
                            ))
                        .description("A list of queue settings.")
                )).openApiGroupName("Ignition Platform").openApiTagName("config-gateway-network")
            )
            .categoryNameKey("Resources.QueueSettings")
            .singleton()
            .build();

    /**
     * A null argument becomes an immutable empty set; a non-null set is stored as passed.
     */
    public QueueSettingsResource {
        if (queueSettings == null) {
            queueSettings = Set.of();
        }
    }

    /**
     * Looks up the first entry whose queueId equals the argument, in set iteration order. Example:
     * "longWaitQueue" with the defaults gives maxoutstanding -1 and both timeouts 3600000, while
     * an unknown ID gives -1 and 60000.
     */
    public Properties toProperties(String queueId) {
        Properties props = new Properties();
        Optional<QueueSettings> queue =
            queueSettings.stream().filter(q -> q.queueId().equals(queueId)).findFirst();
        int maxActive = queue.map(QueueSettings::maxActive).orElse(-1);
        long timeout = queue.map(QueueSettings::timeoutMillis).orElse(DEFAULT_TIMEOUT_MILLIS);
        props.setProperty("maxoutstanding", String.valueOf(maxActive));
        // Both task timeouts get the same value, taken from the queue's timeoutMillis.
        props.setProperty("tasktimeout", String.valueOf(timeout));
        props.setProperty("tasksendtimeout", String.valueOf(timeout));
        return props;
    }

    /**
     * Order follows the set's iteration order, which neither Set.of nor HashSet defines; toList
     * returns an unmodifiable list.
     */
    public List<String> getQueueIds() {
        return queueSettings.stream().map(QueueSettings::queueId).toList();
    }

    /**
     * The settings for a single queue.
     *
     * @param queueId       the queue ID.
     * @param maxActive     the maximum number of active messages allowed in the queue.
     * @param timeoutMillis the timeout in milliseconds for messages in the queue.
     * @param friendlyName  the display name of the queue.
     * @param description   a description of the queue.
     */
    public record QueueSettings(
        String queueId,
        int maxActive,
        long timeoutMillis,
        String friendlyName,
        String description
    ) {

    }

}
