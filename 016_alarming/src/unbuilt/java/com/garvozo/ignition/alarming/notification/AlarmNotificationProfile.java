package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Every method except setContextMap must be implemented. sendNotification must end by calling
 * either notificationDone or notificationFailed on the context it was given.
 */
public interface AlarmNotificationProfile {

    String getName();

    ProfileStatus getStatus();

    /**
     * Send out a notification for the specified users, the alarm event, and the dropout condition.
     */
    void sendNotification(NotificationContext notificationContext);

    /**
     * Get the list of properties defining this notification profile.
     */
    Collection<NotificationProfileProperty<?>> getProperties();

    /**
     * Get the list of contact types that this notification profile is capable of sending.
     */
    Collection<ContactType> getSupportedContactTypes();

    /**
     * Called when the profile is started.
     */
    void onStartup();

    /**
     * Called when the profile is shut down. Notification profiles should stop their flow of execution
     * as soon as possible.
     */
    void onShutdown();

    /**
     * Sets the context map for this profile. Does nothing by default.
     */
    default void setContextMap(Map<String, String> contextMap) {
    }


    /**
     * Shared placeholder that reports RUNNING and completes every notification at once without
     * sending anything.
     */
    AlarmNotificationProfile NO_OP_PROFILE = new NoOpProfile("_undefined_");

    public static class NoOpProfile implements AlarmNotificationProfile {
        String name;

        public NoOpProfile(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public ProfileStatus getStatus() {
            return ProfileStatus.RUNNING;
        }

        @Override
        public void sendNotification(NotificationContext notificationContext) {
            // This is a no-op profile, so just move on.
            notificationContext.notificationDone();
        }

        @Override
        public Collection<NotificationProfileProperty<?>> getProperties() {
            // Returns a new mutable list on each call, so callers may change it without affecting
            // other calls.
            return new ArrayList<>();
        }

        @Override
        public Collection<ContactType> getSupportedContactTypes() {
            return Collections.emptyList();
        }

        @Override
        public void onStartup() {

        }

        @Override
        public void onShutdown() {

        }
    }

    /**
     * Wraps a real profile so that its name and properties are kept, but every send fails and no
     * contact types are offered.
     */
    public static class DisabledProfile implements AlarmNotificationProfile {
        AlarmNotificationProfile profile;

        public DisabledProfile(AlarmNotificationProfile profile) {
            this.profile = profile;
        }

        @Override
        public ProfileStatus getStatus() {
            return ProfileStatus.DISABLED;
        }

        @Override
        public String getName() {
            return profile.getName();
        }

        @Override
        public void sendNotification(NotificationContext notificationContext) {
            // The failure message includes the wrapped profile's name, for example "The profile
            // 'Email' is currently disabled."
            notificationContext.notificationFailed(LocalizedString.createRaw("The profile '" + getName() + "' is currently disabled."));
        }

        @Override
        public Collection<NotificationProfileProperty<?>> getProperties() {
            return profile.getProperties();
        }

        @Override
        public Collection<ContactType> getSupportedContactTypes() {
            return Collections.emptyList();
        }

        @Override
        public void onStartup() {

        }

        @Override
        public void onShutdown() {

        }
    }
}
