/*
 * Drives a simulator one discrete step at a time. Each scheduled task runs takeNextStep, which
 * moves the program counter, hands a ClockState to the ClockDriven target and then schedules the
 * following task. Subclasses supply the delay scheduler, the executor that runs each step and the
 * time source. Each request gets a fresh execution key, and a finished step reschedules only while
 * its key is still current, so pause, resume, reset and stop replace the running chain instead of
 * starting a second one. setClockDriven must be called before start, because every step reads it
 * and so does every request that is not a reset.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Simple clock used as the brains of the simulator
 * - operates on discrete steps, not "time"
 * - pause and resume stopping and starting to change the step
 * - repeats sequences of steps
 */

public abstract class AbstractProgramClock implements ProgramClock {

    private static final long INITIAL_PROGRAM_COUNTER = 0L;

    /**
     * The step reached so far. It goes back to zero on a simulator reset, or when a repeating
     * program wraps around.
     */
    private long programCounter = INITIAL_PROGRAM_COUNTER;
    /**
     * Starts as a reset request with its own key, so isPaused and stop work even before start is
     * called.
     */
    private CurrentExecution currentExecution = new CurrentExecution(UUID.randomUUID(), Action.SIMULATOR_RESET);
    private Future<?> scheduled = new CompletableFuture<>();
    private final Object scheduleLock = new Object();
    /**
     * Time of the last simulator reset; timeElapsed and each ClockState report time relative to
     * it.
     */
    private long timeStartOffset = 0L;
    private ClockDriven clockDriven;

    abstract Future<?> scheduleNext(long delayMs, Runnable command);

    abstract void executeNext(Runnable command);

    abstract long now();

    @Override
    public void setClockDriven(ClockDriven clockDriven) {
        this.clockDriven = clockDriven;
    }

    @Override
    public long programCounter() {
        return programCounter;
    }

    @Override
    public long timeElapsed() {
        return now() - timeStartOffset;
    }

    @Override
    public void start() {
        scheduleRequest(Action.SIMULATOR_RESET);
    }

    /**
     * A reset request runs at once; every other request waits the target's interval delay. The
     * lambda captures this execution, so the step knows which key it was scheduled under.
     */
    private void scheduleRequest(Action action, boolean cancelCurrent) {
        synchronized (scheduleLock) {
            if (cancelCurrent) {
                scheduled.cancel(true);
            }

            CurrentExecution execution = CurrentExecution.create(action);
            currentExecution = execution;

            scheduled = scheduleNext(
                (action == Action.SIMULATOR_RESET ? 0L : clockDriven.intervalDelayMs()), () -> executeNext(() -> {
                takeNextStep(execution.action, execution.key);
            })
            );
        }
    }

    private void scheduleRequest(Action action) {
        scheduleRequest(action, true);
    }

    /**
     * Worked cases with lastStep 3. At counter 1 under RUN_NORMAL, the counter becomes 2. At
     * counter 3 with repeat on, it wraps to 0 and the target reinitialises without defaults. At
     * counter 3 with repeat off, the step counts as repeating: the target is not called, but the
     * clock keeps rescheduling.
     */
    private synchronized void takeNextStep(final Action action, final UUID executionId) {
        boolean hasMoreSteps = clockDriven.lastStep() > programCounter;
        boolean resetProgram = !hasMoreSteps && clockDriven.repeat();
        boolean paused = action == Action.PAUSE;
        boolean repeatingStep = false;

        long now = now();

        if (action == Action.SIMULATOR_RESET) {
            programCounter = INITIAL_PROGRAM_COUNTER;
            timeStartOffset = now;
        } else if (paused) {
            // simulation is paused, unchanged program counter
        } else if (resetProgram) {
            programCounter = INITIAL_PROGRAM_COUNTER;
        } else if (action == Action.RUN_NORMAL && hasMoreSteps) {
            programCounter = programCounter + 1;
        } else {
            repeatingStep = true;
        }

        // only look for new values if the program counter advances, or the program is reset
        if (!paused && !repeatingStep) {
            SimulationExecutor.Initialization initialize;
            if (action == Action.SIMULATOR_RESET) {
                initialize = SimulationExecutor.Initialization.WITH_DEFAULTS;
            } else if (resetProgram) {
                initialize = SimulationExecutor.Initialization.WITHOUT_DEFAULTS;
            } else {
                initialize = SimulationExecutor.Initialization.NO;
            }
            clockDriven.executeStep(new ClockState(
                programCounter, now - timeStartOffset, initialize
            ));
        }

        // Checked under scheduleLock so a concurrent request cannot swap the key between the check
        // and the reschedule.
        synchronized (scheduleLock) {
            if (executionId.equals(currentExecution.key)) {
                // still the current execution: schedule the next step, keeping a paused clock paused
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

    @Override
    public void stop() {
        // The pending future is cancelled and currentExecution gets a new key, so a running step
        // schedules nothing further.
        synchronized (scheduleLock) {
            scheduled.cancel(true);
            currentExecution.cancel();
        }
    }

    @Override
    public void resetSimulator() {
        synchronized (scheduleLock) {
            // A reset always schedules SIMULATOR_RESET at zero delay. If the clock was paused, a
            // PAUSE request then becomes current without cancelling that reset. The reset step
            // runs once, does not reschedule because its key is now stale, and the paused chain
            // carries on.
            boolean wasPaused = currentExecution.isPaused();
            scheduleRequest(Action.SIMULATOR_RESET);
            if (wasPaused) {
                scheduleRequest(Action.PAUSE, false);
            }
        }
    }

    private static class CurrentExecution {
        UUID key;
        Action action;

        private CurrentExecution(UUID key, Action action) {
            this.key = key;
            this.action = action;
        }

        public boolean isPaused() {return action == Action.PAUSE;}

        /**
         * A new key makes the key held by any scheduled or running step stale.
         */
        public void cancel() {key = UUID.randomUUID();}

        static CurrentExecution create(Action action) {
            return new CurrentExecution(UUID.randomUUID(), action);
        }
    }

    private enum Action {
        RUN_NORMAL,
        PAUSE,
        SIMULATOR_RESET
    }

}
