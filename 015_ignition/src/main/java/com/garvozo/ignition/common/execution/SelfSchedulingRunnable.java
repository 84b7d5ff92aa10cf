package com.garvozo.ignition.common.execution;

/**
 * Implement this interface when scheduling a recurring task that self-schedules.  Self-scheduled tasks
 * reschedule themselves each iteration, how the next iteration runs is determined by the task itself.
 */
public interface SelfSchedulingRunnable extends Runnable {

    /** @return a value indicating the delay in milliseconds before this task will next run. */
    long getNextExecDelayMillis();

    /** Sets a controller providing the capability of canceling the task. */
    void setController(SchedulingController controller);

    /** Returns true if this task is canceled and should no longer run. */
    default boolean isCanceled() {
        // By default a task never reports itself as canceled.
        return false;
    }

}
