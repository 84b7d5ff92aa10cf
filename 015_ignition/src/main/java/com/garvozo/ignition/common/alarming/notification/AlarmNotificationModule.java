package com.garvozo.ignition.common.alarming.notification;

/**
 * Constants relating to the Alarm Notification module.
 */
public class AlarmNotificationModule {

    /**
     * Module ID of the Alarm Notification module.
     */
    public static final String MODULE_ID = "com.garvozo.alarm-notification";

    /**
     * Module ID of the event stream module, kept here beside the alarm notification ID.
     */
    public static final String EVENT_STREAM_MODULE_ID = "com.garvozo.eventstream";
}
