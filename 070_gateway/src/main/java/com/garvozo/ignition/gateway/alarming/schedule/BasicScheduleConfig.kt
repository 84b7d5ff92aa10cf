/*
 * Holds the settings for a basic schedule: whether holidays are observed, an all-days time window,
 * a weekday time window, a flag and time window for each day of the week, and a repeat mode with
 * on/off counts and an optional start date. Each property's Kotlin default matches the string in
 * its `@field:DefaultValue` annotation. The companion object supplies two ready-made instances
 * built from these defaults.
 */
package com.garvozo.ignition.gateway.alarming.schedule

import com.garvozo.ignition.common.user.schedule.ScheduleRepeatStyle
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue
import java.util.Date

/**
 * The time fields take one or more comma-separated "start-end" ranges, as in
 * "8:00-11:45,12:30-17:00". When a default changes, its annotation string must be changed to
 * match.
 */
data class BasicScheduleConfig(
    @field:DefaultValue("true")
    val observeHolidays: Boolean = true,
    @field:DefaultValue("true")
    val allDays: Boolean = true,
    @field:DefaultValue("0:00-24:00")
    val allDayTime: String = "0:00-24:00",
    @field:DefaultValue("false")
    val weekDays: Boolean = false,
    @field:DefaultValue("0:00-24:00")
    val weekDayTime: String = "0:00-24:00",
    @field:DefaultValue("false")
    val monday: Boolean = false,
    @field:DefaultValue("false")
    val tuesday: Boolean = false,
    @field:DefaultValue("false")
    val wednesday: Boolean = false,
    @field:DefaultValue("false")
    val thursday: Boolean = false,
    @field:DefaultValue("false")
    val friday: Boolean = false,
    @field:DefaultValue("false")
    val saturday: Boolean = false,
    @field:DefaultValue("false")
    val sunday: Boolean = false,
    @field:DefaultValue("0:00-24:00")
    val mondayTime: String = "0:00-24:00",
    @field:DefaultValue("0:00-24:00")
    val tuesdayTime: String = "0:00-24:00",
    @field:DefaultValue("0:00-24:00")
    val wednesdayTime: String = "0:00-24:00",
    @field:DefaultValue("0:00-24:00")
    val thursdayTime: String = "0:00-24:00",
    @field:DefaultValue("0:00-24:00")
    val fridayTime: String = "0:00-24:00",
    @field:DefaultValue("0:00-24:00")
    val saturdayTime: String = "0:00-24:00",
    @field:DefaultValue("0:00-24:00")
    val sundayTime: String = "0:00-24:00",
    @field:DefaultValue("Off")
    val repeatMode: ScheduleRepeatStyle = ScheduleRepeatStyle.Off,
    @field:DefaultValue("1")
    val repeatOn: Int = 1,
    @field:DefaultValue("1")
    val repeatOff: Int = 1,
    @field:DefaultValue("null")
    val startingAt: Date? = null,
) {

    companion object {
        /**
         * Sets only `observeHolidays` to false. `allDays` and `allDayTime` restate their defaults,
         * so the full 0:00-24:00 window is kept.
         */
        val always = BasicScheduleConfig(
            observeHolidays = false,
            allDays = true,
            allDayTime = "0:00-24:00",
        )

        /**
         * Turns `allDays` off and `weekDays` on with two ranges that leave an 11:45-12:30 gap. All
         * per-day flags stay false.
         */
        val example = BasicScheduleConfig(
            observeHolidays = true,
            allDays = false,
            weekDays = true,
            weekDayTime = "8:00-11:45,12:30-17:00",
        )
    }
}
