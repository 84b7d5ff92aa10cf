package com.garvozo.ignition.common.execution;

import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.MDC;

/**
 * Synchronous (and blocking!) task executor. Submits a runnable to an executor and waits for it to complete before
 * rescheduling another submission after a configurable delay. The rate can be changed at any time, but anything
 * currently in the executor queue or running will be allowed to continue to completion.
 * <p>
 * For a given instance of this task, the runnable will never run twice in parallel.
 */
public class PollingBlockingTask extends AbstractLifecycle {
    protected static final LoggerEx LOG = LogUtil.getSystemLogger("PollingBlockingTask");

    private final ScheduledExecutorService scheduler;
    private final ExecutorService executor;
    private final String diagnosticId;

    private final Runnable task;

    private State state = State.IDLE;
    /**
     * True from submitTask until runTask ends, so a restart never starts a second run beside one
     * left from before the stop.
     */
    private boolean inFlight;
    private long rateMillis;
    private ScheduledFuture<?> future;

    public PollingBlockingTask(
        ScheduledExecutorService scheduler,
        ExecutorService executor,
        Runnable task,
        long rate,
        TimeUnit rateTimeUnit,
        String diagnosticId) {
        this.scheduler = scheduler;
        this.executor = executor;
        this.task = task;

        rateMillis = rateTimeUnit.toMillis(rate);
        this.diagnosticId = diagnosticId;
    }


    /**
     * Submit the task for execution immediately, but only if it isn't currently running.
     */
    public synchronized void submitIfIdle() {
        if (state == State.IDLE) {
            submitTask();
        }
        else if (state == State.SCHEDULED) {
            // A null future means the delay already fired and submitTask is on its way; cancel
            // returning false means it is running now, so only a successful cancel may submit, or
            // the task would run twice.
            if (future == null || future.cancel(false)) {
                submitTask();
            }
        }
    }

    /**
     * Delay to use initially, still used when starting up after a stop
     * @return the amount of time to wait after executing the task until executing it again
     */
    protected long getInitialRate() {
        return rateMillis;
    }

    @Override
    protected synchronized void onStartup() {
        // A delay left from before a stop is dropped; a run still queued or running from before
        // the stop carries on and schedules the next one.
        if (future != null) {
            future.cancel(false);
            future = null;
        }
        state = inFlight ? State.RUNNING : State.IDLE;
        rateMillis = getInitialRate();
        LOG.tracef("Task '%s' starting up. rate=%dms", diagnosticId, rateMillis);
        submitTask();
    }

    @Override
    protected synchronized void onShutdown() {
        LOG.tracef("Task '%s' shutting down", diagnosticId);
        state = State.SHUTDOWN;
    }

    private synchronized void submitTask() {
        if (state == State.SHUTDOWN || inFlight) {
            return;
        }

        state = State.RUNNING;
        inFlight = true;
        // Clears the finished schedule so submitIfIdle and setRate never cancel a future that has
        // already fired.
        future = null;
        executor.submit(this::runTask);
    }

    private void runTask() {
        // Shutdown may land while the task waited in the executor queue; checking under the lock
        // skips a run after stop.
        synchronized (this) {
            if (state == State.SHUTDOWN) {
                inFlight = false;
                return;
            }
        }

        // The task runs outside the lock so submitIfIdle and setRate do not block for the length
        // of a run.
        try {
            MDC.put("task-id", diagnosticId);

            long start = System.nanoTime();
            task.run();
            LOG.tracef("Task '%s' executed in %dms, rate=%dms",
                diagnosticId, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start), rateMillis);
        }
        catch (Throwable t) {
            LOG.errorf("Task '%s' threw uncaught exception.", diagnosticId, t);
        }
        finally {
            MDC.remove("task-id");
        }

        synchronized (this) {
            inFlight = false;
            if (state == State.SHUTDOWN) {
                return;
            }

            // The next run is timed from the end of this one, so runs never overlap; a rate of
            // zero or less leaves the task idle until submitIfIdle.
            if (rateMillis > 0) {
                state = State.SCHEDULED;
                future = scheduler.schedule(this::submitTask, rateMillis, TimeUnit.MILLISECONDS);
            }
            else {
                state = State.IDLE;
            }
        }

    }

    /**
     * Sets the delay to use between executions of this task. A value of zero or less puts the task in "manual run
     * mode", where runs are driven by calls to <code>submitIfIdle</code> instead of automatically.
     *
     * @param rate - the rate to wait, in the time unit provided
     * @param unit - the time units to use with the rate. Must not be null.
     */
    public synchronized void setRate(long rate, TimeUnit unit) {
        rateMillis = unit.toMillis(rate);
        LOG.tracef("Task '%s' rate changed to %dms", diagnosticId, rateMillis);
        // A RUNNING task is left alone; runTask reads the new rate when it finishes and schedules
        // with it.
        if (state == State.SCHEDULED || state == State.IDLE) {
            if (future != null) {
                // A failed cancel means submitTask is already on its way and will pick up the new rate.
                if (!future.cancel(false)) {
                    return;
                }
                future = null;
            }

            // This tests the raw rate, not rateMillis, so a positive rate under a millisecond is
            // scheduled with a zero delay.
            if (rate > 0) {
                state = State.SCHEDULED;
                future = scheduler.schedule(this::submitTask, rateMillis, TimeUnit.MILLISECONDS);
            }
            else {
                state = State.IDLE;
            }
        }
    }

    protected enum State {
        IDLE, SCHEDULED, RUNNING, SHUTDOWN
    }


}
