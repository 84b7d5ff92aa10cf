/*
 * Runs a ClockDriven program one step at a time. Each request waits a delay, then its step
 * advances or wraps the program counter, calls executeStep, and schedules the next request. Every
 * request gets a fresh UUID, stored as the current execution under scheduleLock. A step
 * reschedules only while its key is still current, so pause, resume, reset and stop replace the
 * running chain rather than starting a second one. setClockDriven must be called before start,
 * because every step and every non-reset request reads it.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

import com.garvozo.ignition.common.util.annotations.GuardedBy;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public abstract class AbstractProgramClock implements ProgramClock {
    private static final long INITIAL_PROGRAM_COUNTER = 0;

    private long programCounter = INITIAL_PROGRAM_COUNTER;

    @GuardedBy("scheduleLock")
    private CurrentExecution currentExecution = new CurrentExecution(UUID.randomUUID(), Action.SIMULATOR_RESET);

    @GuardedBy("scheduleLock")
    private Future<?> scheduled = new CompletableFuture<>(); // placeholder until the first step is scheduled

    private final Object scheduleLock = new Object();

    private long timeStartOffset = 0;
    private ClockDriven clockDriven;

    /**
     * Subclass hooks: scheduleNext runs the task after delayMs and returns a future that can
     * cancel it, executeNext runs a task, and now supplies the time base.
     */
    abstract Future<?> scheduleNext(long delayMs, Runnable runnable);
    abstract void executeNext(Runnable runnable);
    abstract long now();

    @Override
    public void setClockDriven(ClockDriven clockDriven) {
        this.clockDriven = clockDriven;
    }

    @Override
    public long programCounter() {
        return programCounter;
    }

    /**
     * Counts from the last reset step; until the first reset step runs, the offset is 0, so this
     * returns now() itself.
     */
    @Override
    public long timeElapsed() {
        return now() - timeStartOffset;
    }

    @Override
    public void start() {
        scheduleRequest(Action.SIMULATOR_RESET);
    }

    /**
     * Installs a new execution with a fresh key as current and schedules its step. A reset waits 0
     * ms, and every other action waits clockDriven.intervalDelayMs().
     */
    private void scheduleRequest(Action action, boolean cancelCurrent) {
        synchronized (scheduleLock) {
            if (cancelCurrent) scheduled.cancel(true);

            CurrentExecution execution = CurrentExecution.create(action);
            this.currentExecution = execution;

            scheduled = scheduleNext(
                action == Action.SIMULATOR_RESET ? 0 : clockDriven.intervalDelayMs(),
                () -> executeNext(() -> takeNextStep(execution.action, execution.key))
            );
        }
    }

    private void scheduleRequest(Action action) {
        scheduleRequest(action, true);
    }

    /**
     * Synchronized on the instance so overlapping steps, such as the reset and the pause both
     * pending after resetSimulator, never update the counter together. Example with lastStep 2 and
     * repeat true: a reset runs step 0 with WITH_DEFAULTS, RUN_NORMAL steps then run 1 and 2 with
     * NO, and the next step wraps to 0 with WITHOUT_DEFAULTS.
     */
    private synchronized void takeNextStep(Action action, UUID executionId) {
        boolean hasMoreSteps = clockDriven.lastStep() > programCounter;
        boolean resetProgram = !hasMoreSteps && clockDriven.repeat();
        boolean paused = action == Action.PAUSE;

        final long now = now();

        boolean repeatingStep = false;
        if (action == Action.SIMULATOR_RESET) {
            programCounter = INITIAL_PROGRAM_COUNTER;
            timeStartOffset = now;
        } else {
            // A paused step changes and executes nothing but still reschedules another PAUSE, so a
            // paused clock keeps ticking at the interval.
            if (paused) {
                // do nothing
            } else {
                if (resetProgram) {
                    programCounter = INITIAL_PROGRAM_COUNTER;
                } else if (action == Action.RUN_NORMAL && hasMoreSteps) {
                    programCounter += 1;
                } else {
                    repeatingStep = true;
                }
            }
        }

        if (!paused && !repeatingStep) {
            SimulationExecutor.Initialization initialize;
            if (action == Action.SIMULATOR_RESET) {
                initialize = SimulationExecutor.Initialization.WITH_DEFAULTS;
            } else if (resetProgram) {
                initialize = SimulationExecutor.Initialization.WITHOUT_DEFAULTS;
            } else {
                initialize = SimulationExecutor.Initialization.NO;
            }

            clockDriven.executeStep(
                new ClockState(programCounter, now - timeStartOffset, initialize)
            );
        }

        // A step whose key was replaced by a later request or by stop ends its chain here.
        synchronized (scheduleLock) {
            // only the current execution schedules the next step
            if (executionId.equals(currentExecution.key)) {
                scheduleRequest(paused ? Action.PAUSE : Action.RUN_NORMAL);
            }
        }
    }

    @Override
    public void pause() {
        scheduleRequest(Action.PAUSE);
    }

    @Override
    public void resume() {
        scheduleRequest(Action.RUN_NORMAL);
    }

    /**
     * Cancels the pending delay and gives the current execution a new random key, so a step
     * already holding the old key finishes without scheduling another.
     */
    @Override
    public void stop() {
        synchronized (scheduleLock) {
            scheduled.cancel(true);
            currentExecution.cancel();
        }
    }

    /**
     * When the clock is paused, a PAUSE request is queued without cancelling the reset. The reset
     * step still runs at 0 ms, but only the pause request, now current, continues the chain.
     */
    @Override
    public void resetSimulator() {
        synchronized (scheduleLock) {
            // a reset keeps a paused clock paused

            boolean wasPaused = currentExecution.isPaused();
            scheduleRequest(Action.SIMULATOR_RESET);

            if (wasPaused) {
                scheduleRequest(Action.PAUSE, false);
            }
        }
    }

    private enum Action {
        RUN_NORMAL,
        PAUSE,
        SIMULATOR_RESET
    }

    private static class CurrentExecution {
        UUID key;
        Action action;

        private CurrentExecution(UUID key, Action action) {
            this.key = key;
            this.action = action;
        }

        public boolean isPaused() {
            return action == Action.PAUSE;
        }

        public void cancel() {
            this.key = UUID.randomUUID();
        }

        static CurrentExecution create(Action action) {
            return new CurrentExecution(UUID.randomUUID(), action);
        }
    }
}
