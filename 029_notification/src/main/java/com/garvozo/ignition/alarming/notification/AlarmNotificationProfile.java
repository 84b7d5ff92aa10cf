package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public interface AlarmNotificationProfile {

    /**
     * The name of this profile.
     */
    String getName();

    /**
     * The id/type identifier for the configured settings.
     */
    String getProfileType();

    /**
     * The status of this notification profile instance.
     *
     * @return the status.
     */
    ProfileStatus getStatus();

    /**
     * Send a notification.
     *
     * @param notificationContext the notification context.
     */
    void sendNotification(NotificationContext notificationContext);

    /**
     * Get the set of property values, which are used to configure this profile instance.
     *
     * @return a Collection of profile properties.
     */
    Collection<NotificationProfileProperty<?>> getProperties();

    /**
     * Get the contact types that this notification profile supports.
     *
     * @return A collection of ContactTypes that this profile supports.
     */
    Collection<ContactType> getSupportedContactTypes();

    /**
     * Method called when this notification profile is about to be started.
     */
    void onStartup();

    /**
     * Method called when this notification profile is about to be stopped.
     */
    void onShutdown();

    /**
     * Optional hook that receives a map of context values. Does nothing by default.
     *
     * @param contextMap the context map
     */
    default void setContextMap(Map<String, String> contextMap) {
    }

    /**
     * A profile that does nothing and reports every notification as done.
     */
    AlarmNotificationProfile NO_OP_PROFILE = new NoOpProfile("_undefined_");

    class NoOpProfile implements AlarmNotificationProfile {
        public static final String TYPE_ID = "NoOpProfile";
        String name;

        public NoOpProfile(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getProfileType() {
            return TYPE_ID;
        }

        /**
         * Always reports RUNNING even though it delivers nothing.
         */
        @Override
        public ProfileStatus getStatus() {
            return ProfileStatus.RUNNING;
        }

        /**
         * Completes the context right away; without this call the notification would never be
         * marked finished.
         */
        @Override
        public void sendNotification(NotificationContext notificationContext) {
            notificationContext.notificationDone();
        }

        /**
         * Returns a fresh mutable list on each call, unlike the shared empty list used for contact
         * types.
         */
        @Override
        public Collection<NotificationProfileProperty<?>> getProperties() {
            return new ArrayList<>();
        }

        @Override
        public Collection<ContactType> getSupportedContactTypes() {
            return Collections.emptyList();
        }

        @Override
        public void onStartup() {
            // Do nothing.
        }

        @Override
        public void onShutdown() {
            // Do nothing.
        }
    }

    /**
     * Wraps a real profile so it keeps the wrapped profile's name, type and properties but refuses
     * all delivery.
     */
    class DisabledProfile implements AlarmNotificationProfile {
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
        public String getProfileType() {
            return profile.getProfileType();
        }

        /**
         * Every notification fails with a localized message carrying this profile's name, rather
         * than being silently dropped.
         */
        @Override
        public void sendNotification(NotificationContext notificationContext) {
            notificationContext.notificationFailed(new LocalizedString("alarming.AlarmNotificationProfile.Disabled.Message", getName()));
        }

        @Override
        public Collection<NotificationProfileProperty<?>> getProperties() {
            return profile.getProperties();
        }

        /**
         * Advertises no contact types, regardless of what the wrapped profile supports.
         */
        @Override
        public Collection<ContactType> getSupportedContactTypes() {
            return Collections.emptyList();
        }

        /**
         * Startup and shutdown are not forwarded to the wrapped profile.
         */
        @Override
        public void onStartup() {
            // Do nothing.
        }

        @Override
        public void onShutdown() {
            // Do nothing.
        }
    }
}
