package com.garvozo.ignition.alarming.common.pipelines;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public interface NotificationBlockProperties {

    String FACTORY = "com.garvozo.notificationBlockFactory";
    /**
     * Prefix put before a profile name to form the key that holds that profile's own settings.
     */
    String PROFILE_KEY_PREFIX = "settingsFor_";

    Property<Integer> BLOCK_VERSION = new BasicProperty<>("blockVersion", Integer.class, 1);

    // on / off toggle for throttling
    Property<Boolean> THROTTLING_ENABLED = new BasicProperty<>("throttlingEnabled", Boolean.class, false);

    // time to wait before starting to throttle
    Property<Long> THROTTLING_DELAY = new BasicProperty<>("throttlingDelay", Long.class, (long) (15 * 1000));

    // time between throttle notifications
    Property<Long> THROTTLING_FREQUENCY = new BasicProperty<>("throttlingFrequency", Long.class, (long) (60 * 1000));

    /**
     * Defines the On-Call type associated with this notification block.
     */
    Property<String> ROSTER_TYPE = new BasicProperty<>("rosterType", String.class);

    /**
     * Defines the On-Call roster associated with this notification block.
     */
    Property<String> ON_CALL_ROSTER = new BasicProperty<>("roster", String.class);

    /**
     * Configures whether the block ignores hours set in any roster rotation.
     */
    Property<Boolean> IGNORE_SCHEDULE = new BasicProperty<>("ignoreSchedule", Boolean.class, false);

    /**
     * Selects the profile to use for this notification block.
     * @deprecated replaced by the multivalued {@link #NOTIFICATION_PROFILES} property.
     */
    @Deprecated
    Property<String> NOTIFICATION_PROFILE = new BasicProperty<>("notificationProfile", String.class);

    /**
     * Provides multiple notification profiles to use for this block.
     */
    Property<String[]> NOTIFICATION_PROFILES = new BasicProperty<>("notificationProfiles", String[].class, new String[0]);

    /**
     * Defines the minimum amount of time between notifications.
     */
    Property<Long> TIME_BETWEEN_NOTIFICATIONS = new BasicProperty<>("timeBetweenNotifications", Long.class, 0L);

}
