package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.gateway.config.ExtensionPointManager;

import java.util.List;

/**
 * Registry of alarm notification profiles, managed as extension points keyed by profile type.
 */
public interface AlarmNotificationManager extends ExtensionPointManager<AlarmNotificationProfileExtensionPoint<?>> {

    /**
     * Get the named AlarmNotificationProfile instance.
     *
     * @param profileName the name of the profile.
     * @return the profile instance.
     */
    AlarmNotificationProfile getProfile(String profileName);

    /**
     * Get the names of the profiles.
     *
     * @return a list of profile names.
     */
    List<String> getProfileNames();
}
