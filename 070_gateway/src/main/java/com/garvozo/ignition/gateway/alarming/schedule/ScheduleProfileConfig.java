/*
 * Profile-level config that names which schedule type implements the profile.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;

public record ScheduleProfileConfig(
    String type
) implements ExtensionPointProfileConfig {
}
