package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.gateway.model.ExtensionPointManager;

import java.util.List;

/**
 * Keeps the notification profiles and the profile types that can create them, with profile types
 * registered and removed through the add and remove methods below.
 */
public interface AlarmNotificationManager extends ExtensionPointManager {

    /**
     * <p>Retrieves the profile that matches the given id, or null if no profile matching
     * the given id is found.</p>
     *
     * <p>This function will throw an exception if there is an error getting the profile.</p>
     *
     * @param id an id of a profile
     * @return a profile that matches the given id, or null if no profile matching the
     * given id is found
     */
    public AlarmNotificationProfile getProfile(long id) throws Exception;

    /**
     * @param name The name of a notification profile
     * @return the AlarmNotificationProfile with the specified name, or null if the profile cannot be found.
     */
    public AlarmNotificationProfile getProfile(String name);

    /**
     * Get a List of the names of all the AlarmNotificationProfiles.
     *
     * @return a List of the names of all the AlarmNotificationProfiles.
     */
    public List<String> getProfileNames();

    /**
     * Adds an alarm notification profile type to this alarm notification manager
     *
     * @param type an alarm notification profile type
     */
    public void addAlarmNotificationProfileType(AlarmNotificationProfileType type) throws Exception;

    /**
     * Removes an alarm notification profile type from this alarm notification manager
     *
     * @param type an alarm notification profile type
     */
    public void removeAlarmNotificationProfileType(AlarmNotificationProfileType type) throws Exception;
}
