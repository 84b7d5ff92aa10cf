/*
 * Holds the type identifier of an alarm notification profile configuration and the resource type
 * shared by all such profiles.
 */
package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;

public record AlarmNotificationProfileConfig(String type) implements ExtensionPointProfileConfig {
    public static ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.alarm-notification", "alarm-notification-profile");
}
