/*
 * Declares the configuration keys of a notification block, each a typed property with a stored
 * name and, for most, a default value. It covers the factory id, the block version, throttling
 * (off by default), the roster type and roster, the notification profiles, and the wait between
 * notifications.
 */
package com.garvozo.ignition.alarming.common.pipelines;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public interface NotificationBlockProperties {

    String FACTORY = "com.garvozo.notificationBlockFactory";
    Property<Integer> BLOCK_VERSION = new BasicProperty<Integer>("blockVersion", Integer.class, 1);

    Property<Boolean> THROTTLING_ENABLED = new BasicProperty<Boolean>("throttlingEnabled", Boolean.class, false);
    /**
     * Both throttling defaults are in milliseconds, so this is 15 * 1000L = 15000 and the
     * frequency below is 60000.
     */
    Property<Long> THROTTLING_DELAY =
        new BasicProperty<Long>("throttlingDelay", Long.class, 15 * 1000L); // 15 seconds
    Property<Long> THROTTLING_FREQUENCY =
        new BasicProperty<Long>("throttlingFrequency", Long.class, 60 * 1000L); // 60 seconds

    // Roster settings
    Property<String> ROSTER_TYPE = new BasicProperty<String>("rosterType", String.class);
    /**
     * Stored under the plain name "roster", with no default, so an unset value has none.
     */
    Property<String> ON_CALL_ROSTER = new BasicProperty<String>("roster", String.class);

    /**
     * Deprecated (single) version
     */
    @Deprecated
    Property<String> NOTIFICATION_PROFILE = new BasicProperty<String>("notificationProfile", String.class);

    // Notification settings
    Property<String[]> NOTIFICATION_PROFILES = new BasicProperty<String[]>("notificationProfiles", String[].class,
                                                                           new String[0]);

    // stores how many milliseconds to wait before sending another notification, millis 0 <= x;
    Property<Long> TIME_BETWEEN_NOTIFICATIONS = new BasicProperty<Long>("timeBetweenNotifications", Long.class, 0l);

    String PROFILE_KEY_PREFIX = "settingsFor_";
}
