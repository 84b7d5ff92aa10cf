/*
 * Service contract, described through ServiceDescription annotations, for remote alarm
 * notification across gateways. It lists pipelines and profiles, publishes and updates events
 * tagged with an operation id, returns current events as a manifest, and reads a profile's
 * details. The remote profile choice panel calls getAvailableProfiles to fill its list.
 */
package com.garvozo.ignition.alarming.distributed.common;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.metro.api.services.ServiceDescription;

import java.util.Collection;
import java.util.List;

@ServiceDescription(
    name = "Alarm Notification Service",
    description = "Manages remote alarm notifications across the Gateway Network"
)
public interface AlarmNotificationService {
    @ServiceDescription(
        description = "Returns a list of alarm pipelines in the remote gatway"
    )
    Collection<String> getAvailablePipelines();

    @ServiceDescription(
        description = "Publishes an alarm event to a remote pipeline"
    )
    void publishEventToPipeline(String pipelineName, AlarmEvent event, String originatingServer, long opId);

    @ServiceDescription(
        description = "Update an alarm event in a remote pipeline"
    )
    void updateEvent(String pipelineName, AlarmEvent event, long opId);

    /**
     * The returned manifest pairs event ids with a last operation id.
     */
    @ServiceDescription(
        description = "Return a list of events in remote pipelines"
    )
    AlarmEventManifest getCurrentEvents(String originatingServer);

    @ServiceDescription(
            description = "Returns profile details in a remote profile"
    )
    RemoteProfileDetails getProfileDetails(String profile);

    @ServiceDescription(
            description = "Returns a list of remote profiles"
    )
    List<String> getAvailableProfiles();
}
