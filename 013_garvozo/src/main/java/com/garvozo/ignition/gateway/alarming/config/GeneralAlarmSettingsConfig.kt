/*
 * Holds the alarming module's general settings as an immutable data class and registers them as a
 * singleton resource type. The companion builds the resource type, a default instance from the
 * constructor defaults, and the `META` descriptor that ties them to a category name, an OpenAPI
 * route group and tag, and a config schema. `@JvmField` exposes all three as plain static fields
 * for Java callers.
 */
package com.garvozo.ignition.gateway.alarming.config

import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.config.ResourceTypeMeta
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

/**
 * General settings for the Alarming module.
 */
data class GeneralAlarmSettingsConfig(
    @Description("How long to store events for on shutdown, to prevent new events on startup. Prevents unacknowledged active events from being generated due to reboot. If set to 0, will not be used. Default 10.")
    val startupSuppressionTime: Int = 10,
    @Description("The number of \"live\" events (active or unacknowledged) that can exist for a single alarm at a given time. When surpassed, older events will be acknowledged automatically by the system. Default 5.")
    val liveEventLimit: Int = 5,
    @Description("If false, active alarms caused by the \"initial state\" (that is, the first value checked after being created, or after the enabled state changes) won't be sent to the notification system. Default false.")
    val notifyInitialEvents: Boolean = false
) {
    /**
     * Returns `startupSuppressionTime` unchanged as a `Double` with no unit conversion, so the
     * default 10 becomes 10.0.
     */
    fun getPersistedEventLifetimeMinutes(): Double = startupSuppressionTime.toDouble()

    /**
     * Returns `notifyInitialEvents` as it is, which is false by default.
     */
    fun sendInitialEvents(): Boolean = notifyInitialEvents

    /**
     * Companion properties initialize in declaration order, so `RESOURCE_TYPE` and
     * `DEFAULT_SETTINGS` must stay above `META`. If `META` were moved above them, it would read
     * them while they are still null.
     */
    companion object {
        @JvmField
        val RESOURCE_TYPE: ResourceType = ResourceType("ignition", "general-alarm-settings")

        @JvmField
        val DEFAULT_SETTINGS: GeneralAlarmSettingsConfig = GeneralAlarmSettingsConfig()

        @JvmField
        val META: ResourceTypeMeta<GeneralAlarmSettingsConfig> = ResourceTypeMeta.newBuilder(GeneralAlarmSettingsConfig::class.java)
            .resourceType(RESOURCE_TYPE)
            .singleton()
            .categoryName("General Alarm Settings")
            .buildRouteDelegate { delegate ->
                delegate.openApiGroupName("Alarming")
                    .openApiTagName("general-alarm-settings")
                    .configSchema(GeneralAlarmSettingsConfig::class.java)
            }
            .defaultConfig(DEFAULT_SETTINGS)
            .build()
    }
}
