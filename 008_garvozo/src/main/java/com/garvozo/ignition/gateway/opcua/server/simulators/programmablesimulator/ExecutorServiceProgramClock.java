/*
 * Supplies AbstractProgramClock with wall-clock time and runs its steps on two executors. The
 * scheduled executor only waits out each delay and then hands the step to the second executor, so
 * a long step does not hold the scheduling thread. Cancelling the returned future stops a pending
 * delay, but not a step that has already been handed off.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class ExecutorServiceProgramClock extends AbstractProgramClock {
    private final ScheduledExecutorService schedulingService;
    private final ExecutorService service;

    ExecutorServiceProgramClock(ScheduledExecutorService schedulingService, ExecutorService service) {
        this.schedulingService = schedulingService;
        this.service = service;
    }

    @Override
    long now() {
        return System.currentTimeMillis();
    }

    @Override
    Future<?> scheduleNext(long delayMs, Runnable runnable) {
        return schedulingService.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }

    @Override
    void executeNext(Runnable runnable) {
        service.execute(runnable);
    }
}
