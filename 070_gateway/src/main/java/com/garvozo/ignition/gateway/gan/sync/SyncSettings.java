package com.garvozo.ignition.gateway.gan.sync;

import com.garvozo.ignition.common.util.Timeline;

import org.jspecify.annotations.Nullable;

/**
 * When isScheduleEnabled is true and getSchedule is non-null, the schedule decides timing;
 * otherwise the execution delay does.
 */
public interface SyncSettings {
    /**
     * @return Whether periodic sync is enabled
     */
    boolean isEnabled();

    /**
     * @return The sync execution delay. The sync processor won't sync more frequently than this.
     */
    long getExecutionDelayMS();

    /**
     * @return A {@link Timeline} specifying when periodic sync of this type should occur, or {@code null} if
     * there isn't one and it should occur based on {@link #getExecutionDelayMS}.
     */
    @Nullable Timeline getSchedule();

    /**
     * @return Whether to use the schedule.
     */
    boolean isScheduleEnabled();

}
