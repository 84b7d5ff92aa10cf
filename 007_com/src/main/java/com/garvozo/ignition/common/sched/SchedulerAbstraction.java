package com.garvozo.ignition.common.sched;

import java.util.concurrent.TimeUnit;

/**
 * Minimal abstraction for scheduling delayed work.
 */
@FunctionalInterface
public interface SchedulerAbstraction {

    /**
     * Schedules the handler to run after the given delay.
     */
    void schedule(Runnable handler, long initialDelay, TimeUnit unit);

}
