/*
 * Lists the repeat modes for a user schedule; Off means no repeat.
 */
package com.garvozo.ignition.common.user.schedule;

public enum ScheduleRepeatStyle {
    Off, Weekly, Daily;
}
