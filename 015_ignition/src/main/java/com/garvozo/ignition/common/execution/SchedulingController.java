package com.garvozo.ignition.common.execution;

/**
 * Handed to a {@link SelfSchedulingRunnable} when it is registered, so the task can ask for an earlier run.
 */
public interface SchedulingController {

    /**
     * Reschedules the task to run as soon as possible instead of at its planned time; the delay after that run
     * comes from {@link SelfSchedulingRunnable#getNextExecDelayMillis()} as usual.
     */
    void requestReschedule(SelfSchedulingRunnable runnable);
}
