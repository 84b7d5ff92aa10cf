/*
 * Sync configuration: an enabled flag, an execution delay in milliseconds, and an optional
 * schedule with its own enabled flag.
 */
package com.garvozo.ignition.gateway.gan.sync;

import com.garvozo.ignition.common.util.Timeline;

import javax.annotation.Nullable;

public interface SyncSettings {
    boolean isEnabled();
    long getExecutionDelayMS();
    @Nullable Timeline getSchedule();
    boolean isScheduleEnabled();
}
