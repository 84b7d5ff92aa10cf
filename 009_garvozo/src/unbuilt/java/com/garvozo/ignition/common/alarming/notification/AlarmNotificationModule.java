/*
 * Holds the identifier string for the alarm notification module.
 */
package com.garvozo.ignition.common.alarming.notification;

public class AlarmNotificationModule {

    public static final String MODULE_ID = "com.garvozo.alarm-notification";
}
