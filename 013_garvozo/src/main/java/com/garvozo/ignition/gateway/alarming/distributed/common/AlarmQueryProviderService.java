package com.garvozo.ignition.gateway.alarming.distributed.common;

import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.gateway.alarming.AlarmShelfManager;
import com.garvozo.ignition.gateway.alarming.distributed.server.AlarmQueryProviderServiceVersionAdapter;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.api.versioning.VersionedEntity;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

/**
 * An interface to proxy queries for alarm status on one Gateway to another Gateway.
 */
@VersionedEntity(version = 5, adapter = AlarmQueryProviderServiceVersionAdapter.class)
@ServiceDescription(
    name = "Alarm Query Provider Service",
    description = "Performs alarm queries and manages alarm subscriptions over the Gateway Network"
)
public interface AlarmQueryProviderService extends AlarmShelfManager {

    /**
     * Performs bulk remote acknowledgement.
     */
    @ServiceDescription(description = "Remotely acknowledges a list of alarms")
    Set<UUID> acknowledge(Collection<UUID> alarmIds, EventData data);

    /**
     * Single-alarm form of the bulk acknowledgement above.
     */
    @ServiceDescription(description = "Remotely acknowledges an alarm")
    boolean acknowledge(UUID alarmId, EventData data);

    // Can throw SecurityException if called by a "blocked" client

    @ServiceDescription(description = "Executes an alarm query against a remote Gateway")
    AlarmQueryResult query(AlarmFilter filter);

    /**
     * Register a subscription with the provider gateway. The callback intent decides which handler
     * receives the alarm updates sent back to the subscriber.
     *
     * @param targetTagProvider Tag provider to subscribe to
     * @param callbackIntent    Intent that will be used to send alarm update Tasks back to the Subscriber (the client that is creating the subscription)
     * @param sourceServer      serverid of the subscribing client (used to route the tasks back later)
     * @return the id of the new subscription
     */
    @ServiceDescription(description = "Creates an alarm subscription against a remote Gateway")
    UUID createSubscription(ServerId sourceServer, String callbackIntent, String targetTagProvider);

    /**
     * Validates whether a subscription is still active by its key
     *
     * @param subscriptionId subscription reference key
     * @return true if alarm subscription is still active
     */
    @ServiceDescription(description = "Validates an alarm subscription on a remote Gateway")
    boolean validateSubscription(UUID subscriptionId);

    /**
     * Cancels a currently active subscription
     *
     * @param subscriptionId subscription reference key
     */
    @ServiceDescription(description = "Cancels an alarm subscription against a remote Gateway")
    void cancelSubscription(UUID subscriptionId);

    /**
     * Queries whether the Gateway configuration allows for acknowledgement.
     * This value represents the Gateway configuration on the remote gateway and does not at all include elements
     * based on the users full context.
     *
     * @return whether the current connection should allow acknowledgement
     */
    @ServiceDescription(description = "Returns if remote acknowledgement is allowed for this remote Gateway")
    boolean canAcknowledge();

    /**
     * Queries whether the Gateway configuration allows for shelving.
     * This value represents the Gateway configuration on the remote gateway and does not at all include elements
     * based on the users full context.
     *
     * @return whether the current connection should allow shelving
     */
    @ServiceDescription(description = "Returns if remote shelving is allowed for this remote Gateway")
    boolean canShelve();

    // shelving API inherited from AlarmShelfManager

}
