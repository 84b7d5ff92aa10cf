package com.garvozo.ignition.common.sched;

import java.util.concurrent.TimeUnit;

/**
 * Schedules work and returns a {@link Runnable} that can be used to cancel it.
 */
@FunctionalInterface
public interface CancelableSchedulerAbstraction {

    /**
     * Schedules the handler to run after the given delay.
     * Returns a {@link Runnable} to lazily cancel.
     */
    Runnable schedule(Runnable handler, long initialDelay, TimeUnit unit);

}
