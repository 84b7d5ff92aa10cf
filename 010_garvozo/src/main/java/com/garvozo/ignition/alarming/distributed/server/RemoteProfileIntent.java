package com.garvozo.ignition.alarming.distributed.server;

import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.distributed.common.RemoteNotificationContext;
import com.garvozo.ignition.alarming.distributed.common.RemoteProfileResults;
import com.garvozo.ignition.alarming.notification.AlarmNotificationManager;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * Receives notifications that remote gateways send to one of this gateway's notification profiles
 * through their remote notification profiles. The named profile sends the notification here, and
 * the answer is sent back once it has finished: a failure with the profile's message, or a
 * success with, for each alarm event, the properties the profile set or changed on it (null for an
 * event it left as it was), so that the remote gateway can apply them to its own events.
 */
@IntentInfo(
    system = "Alarm Notification",
    task = "remoteProfileNotification",
    description = "Sends a notification through an alarm notification profile of this gateway"
)
public class RemoteProfileIntent implements Intent<RemoteNotificationContext, RemoteProfileResults> {

    /**
     * The intent name remote notification profiles send to; the gateway hook unregisters the
     * intent by this name.
     */
    public static final String NAME = "remote_notif_profile";

    private static final LoggerEx LOG =
        LoggerEx.newBuilder().build("GatewayNetwork.Local.Alarms.RemoteProfileIntent");

    private final AlarmNotificationManager notificationManager;

    public RemoteProfileIntent(AlarmNotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public RemoteProfileResults receive(ServerId source, RemoteNotificationContext remoteContext) throws Exception {
        String profileName = remoteContext.getProfile();
        AlarmNotificationProfile profile = notificationManager.getProfile(profileName);
        if (profile == null) {
            LOG.debugf("Notification from '%s' for profile '%s', but no such profile exists.", source, profileName);
            // Worded for the sending gateway, to which this one is the remote gateway.
            return RemoteProfileResults.failure(LocalizedString.createRaw(
                String.format("No alarm notification profile named '%s' exists on the remote gateway.", profileName)));
        }

        List<AlarmEvent> events = remoteContext.getEvents();
        // Snapshot of every event's property values before the profile runs, kept in the same
        // order as the events, so the changes it makes can be found afterwards.
        List<Map<Property<?>, Object>> before = events.stream().map(RemoteProfileIntent::valuesOf).toList();

        LocalContext localContext = new LocalContext(remoteContext);
        try {
            // Returning from here does not mean the profile has finished; a throw is answered at
            // once with the exception's message ("null" when it has none).
            profile.sendNotification(localContext);
        } catch (Exception e) {
            LOG.errorf("Error sending notification from '%s' through profile '%s'.", source, profileName, e);
            return RemoteProfileResults.failure(LocalizedString.createRaw(String.valueOf(e.getMessage())));
        }

        // The answer waits until the profile has finished with the notification.
        LocalizedString failure = localContext.result.get();
        // The future holds null after notificationDone and the message after notificationFailed;
        // until the profile calls one of them, this call does not return.
        if (failure != null) {
            return RemoteProfileResults.failure(failure);
        }

        // One entry per event at the same index, so the remote gateway can match them to its own
        // events.
        PropertySet[] diffs = new PropertySet[events.size()];
        for (int i = 0; i < events.size(); i++) {
            diffs[i] = changes(before.get(i), events.get(i));
        }
        return RemoteProfileResults.success(diffs);
    }

    private static Map<Property<?>, Object> valuesOf(AlarmEvent event) {
        Map<Property<?>, Object> values = new HashMap<>();
        for (Property<?> property : event.getProperties()) {
            values.put(property, event.get(property));
        }
        return values;
    }

    /**
     * The properties of the event that were added or whose value changed since the snapshot, or
     * null if there are none.
     */
    private static @Nullable PropertySet changes(Map<Property<?>, Object> before, AlarmEvent event) {
        BasicPropertySet changes = new BasicPropertySet();
        for (Property<?> property : event.getProperties()) {
            Object value = event.get(property);
            // Added properties count even when their new value is null; properties the profile
            // removed are not reported. Example: before {a=1, b=2}, after {a=1, b=3, c=null} gives
            // {b=3, c=null}.
            if (!before.containsKey(property) || !Objects.equals(before.get(property), value)) {
                changes.set(new PropertyValue(property, value));
            }
        }
        // Null rather than an empty set marks an event the profile did not touch.
        return changes.getProperties().isEmpty() ? null : changes;
    }

    /**
     * The notification as the local profile sees it: the remote context's properties, user, events
     * and dropout conditions. Its outcome completes {@link #result}: null when done, the message
     * when failed.
     */
    private static class LocalContext extends BasicPropertySet implements NotificationContext {
        private final RemoteNotificationContext remoteContext;
        /**
         * Only the first completion counts, so a later done or failed call from the profile cannot
         * change the answer.
         */
        private final CompletableFuture<@Nullable LocalizedString> result = new CompletableFuture<>();

        LocalContext(RemoteNotificationContext remoteContext) {
            super(remoteContext);
            this.remoteContext = remoteContext;
        }

        @Override
        public User getUser() {
            return remoteContext.getUser();
        }

        @Override
        public List<AlarmEvent> getAlarmEvents() {
            return remoteContext.getEvents();
        }

        @Override
        public EnumSet<DropoutCondition> getDropoutConditions() {
            return remoteContext.getDropoutConditions();
        }

        @Override
        public void notificationDone() {
            result.complete(null);
        }

        @Override
        public void notificationFailed(LocalizedString i18nMessage) {
            result.complete(i18nMessage);
        }
    }
}
