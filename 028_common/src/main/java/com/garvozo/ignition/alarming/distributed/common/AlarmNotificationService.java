/*
 * Declares the remote operations for listing pipelines and profiles, sending alarm events to a
 * named pipeline, and fetching event manifests and profile details by name.
 */
package com.garvozo.ignition.alarming.distributed.common;

import com.garvozo.ignition.common.alarming.AlarmEvent;

import java.util.Collection;
import java.util.List;

/**
 * An interface used to communicate across the gateway network
 */
public interface AlarmNotificationService {

    Collection<String> getAvailablePipelines();

    void publishEventToPipeline(String pipelineName, AlarmEvent event, String profile, long notifyState);

    /**
     * Unlike publishing, updating takes no profile argument.
     */
    void updateEvent(String pipelineName, AlarmEvent event, long notifyState);

    AlarmEventManifest getCurrentEvents(String uiName);

    RemoteProfileDetails getProfileDetails(String uiProfile);

    /**
     * Profiles come back as a List, whereas pipelines come back as a Collection.
     */
    List<String> getAvailableProfiles();
}
