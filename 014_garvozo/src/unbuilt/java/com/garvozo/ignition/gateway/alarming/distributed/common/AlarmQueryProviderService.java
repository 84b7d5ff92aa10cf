/*
 * Declares the alarm operations one Gateway offers another over the Gateway Network: acknowledging
 * alarms, running alarm queries, and creating, validating and cancelling alarm subscriptions,
 * added to the shelving operations inherited from AlarmShelfManager. The interface is versioned at
 * 2, and calls between versions pass through the named adapter class.
 */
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

@VersionedEntity(
    version = 2,
    adapter = AlarmQueryProviderServiceVersionAdapter.class
)
@ServiceDescription(
    name="Alarm Query Provider Service",
    description = "Performs alarm queries and manages alarm subscriptions over the Gateway Network"
)
public interface AlarmQueryProviderService extends AlarmShelfManager
{
    /**
     * The batch form returns a set of UUIDs, while the single-id overload below returns a boolean.
     */
    @ServiceDescription(
        description = "Remotely acknowledges a list of alarms"
    )
    Set<UUID> acknowledge(Collection<UUID> alarmIds, EventData data);

    @ServiceDescription(
        description = "Remotely acknowledges an alarm"
    )
    boolean acknowledge(UUID id, EventData data);


    @ServiceDescription(
        description = "Executes an alarm query against a remote Gateway"
    )
    AlarmQueryResult query(AlarmFilter filter);


    /**
     * Returns a UUID for the new subscription; the validate and cancel calls below each take a
     * subscription UUID.
     */
    @ServiceDescription(
        description = "Creates an alarm subscription against a remote Gateway"
    )
    UUID createSubscription(ServerId sourceServer, String callbackIntent, String targetTagProvider);

    @ServiceDescription(
        description = "Validates an alarm subscription on a remote Gateway"
    )
    boolean validateSubscription(UUID subscriptionId);

    @ServiceDescription(
        description = "Cancels an alarm subscription against a remote Gateway"
    )
    void cancelSubscription(UUID subscriptionId);
}
