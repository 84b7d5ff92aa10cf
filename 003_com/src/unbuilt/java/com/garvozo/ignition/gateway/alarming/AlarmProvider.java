/*
 * Named provider of alarm querying and notification, each paired with a supports flag.
 */
package com.garvozo.ignition.gateway.alarming;

public interface AlarmProvider {

    String getName();

    boolean supportsQuerying();

    AlarmQueryProvider getQueryProvider();

    boolean supportsNotification();

    AlarmNotificationProvider getNotificationProvider();
}
