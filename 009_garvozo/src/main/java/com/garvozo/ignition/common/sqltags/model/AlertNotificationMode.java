package com.garvozo.ignition.common.sqltags.model;

/**
 * Describes the criteria for alert notifications.
 */
public enum AlertNotificationMode
{
    /**
     * Reordering constants changes each one's ordinal and position in values().
     */
    NoPreference,

    Never,

    ActiveOnly,

    ActiveAndClear;
}
