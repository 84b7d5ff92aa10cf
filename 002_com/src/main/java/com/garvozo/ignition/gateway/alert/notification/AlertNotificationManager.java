/*
 * Declares the gateway-side contract for alarm notification. Implementations hold
 * AlertNotificationProfile instances and look them up by project, by id or as a whole collection.
 * They also accept new profile types and receive each alarm transition through publishAlarm.
 */
package com.garvozo.ignition.gateway.alert.notification;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;

import java.util.Collection;

public abstract class AlertNotificationManager implements ExtensionPointManager {

    public static final String LOG_BASE_NAME = "Alerting.Notification";

    public abstract AlertNotificationProfile getProfileForProject(String projectName);

    /**
     * Unlike the other lookups, this one declares a checked Exception, so callers must catch or
     * propagate it.
     */
    public abstract AlertNotificationProfile getProfile(long profileId) throws Exception;

    public abstract Collection<AlertNotificationProfile> getProfiles();

    public abstract void addAlertNotificationProfileType(AlertNotificationProfileType type) throws Exception;

    /**
     * Publishes an alarm transition.
     *
     * @param event - the AlarmEvent definition
     * @param transition - the transition that happened on this event
     */
    public abstract void publishAlarm(AlarmEvent event, AlarmStateTransition transition);

}
