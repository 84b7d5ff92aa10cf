package com.garvozo.ignition.common.execution;

import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.slf4j.MDC;

/**
 * Runs an async fetch once, then reschedules after each completion every rateMillis; a rate of
 * zero or less leaves it idle until the next submit. State is guarded by this object's monitor.
 */
public class PollingFuture<V> extends AbstractLifecycle {

    protected static final LoggerEx LOG = LogUtil.getSystemLogger("PollingBlockingTask");

    protected enum State {IDLE, SCHEDULED, RUNNING, RUNNING_DIRTY, SHUTDOWN}

    private final ScheduledExecutorService scheduler;
    private final ExecutorService executor;

    private final String diagnosticId;
    private final Supplier<CompletableFuture<V>> fetch;
    private final BiConsumer<V, Throwable> whenComplete;

    private State state = State.IDLE;
    private long rateMillis;
    private long lastFetchMillis;
    private ScheduledFuture<?> future;

    public PollingFuture(
        ScheduledExecutorService scheduler,
        ExecutorService executor,
        Supplier<CompletableFuture<V>> fetch,
        BiConsumer<V, Throwable> whenComplete,
        long rate,
        TimeUnit rateTimeUnit,
        String diagnosticId
    ) {
        this.scheduler = scheduler;
        this.executor = executor;
        this.fetch = fetch;
        this.whenComplete = whenComplete;
        this.rateMillis = rateTimeUnit.toMillis(rate);
        this.diagnosticId = diagnosticId;
    }

    /**
     * Submit a new task if not currently running. will execute immediately or after the current task finishes
     * small chance of multiple queued execution.
     */
    public synchronized void submitIfIdle() {
        if (state == State.IDLE) {
            fetchValue();
        } else if (state == State.SCHEDULED) {
            // When the cancel fails, the scheduled run has already started and will fetch by
            // itself.
            if (future == null || future.cancel(false)) {
                fetchValue();
            }
        } else if (state == State.RUNNING) {
            // Marks that a request came in during a fetch, so one more fetch follows right away
            // instead of waiting for the rate.
            state = State.RUNNING_DIRTY;
        }
    }

    protected long getInitialRate() {
        return rateMillis;
    }

    @Override
    protected synchronized void onStartup() {
        rateMillis = getInitialRate();
        LOG.tracef("Task '%s' starting up. rate=%dms", diagnosticId, rateMillis);
        fetchValue();
    }

    @Override
    protected synchronized void onShutdown() {
        LOG.tracef("Task '%s' shutting down", diagnosticId);
        state = State.SHUTDOWN;
    }

    private void fetchValue() {
        // Only the state change is done under the lock; the fetch itself runs outside it, so a
        // slow supplier does not block setRate or submitIfIdle.
        synchronized (this) {
            if (state == State.SHUTDOWN) {
                return;
            }
            state = State.RUNNING;
            this.future = null;
        }
        try {
            MDC.put("task-id", diagnosticId);

            // Submit the fetch
            final var start = System.nanoTime();
            fetch.get().whenComplete((value, error) -> {
                LOG.tracef(
                    "Task '%s' executed in %dms, rate=%dms",
                    diagnosticId,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start),
                    rateMillis
                );
                synchronized (this) {
                    if (state == State.SHUTDOWN) {
                        return;
                    }
                    // if still running, run callback and schedule next execution
                    if (state == State.RUNNING) {
                        // The callback runs on the executor, so user code never runs while this
                        // lock is held.
                        executor.submit(() -> whenComplete.accept(value, error));
                        scheduleNext();
                    } else if (state == State.RUNNING_DIRTY) {
                        // In the dirty case no callback fires for this result; a new fetch is
                        // started right away and its result goes through the normal path.
                        scheduler.submit(this::fetchValue);
                    }
                }
            });
        } catch (Throwable t) {
            LOG.errorf("Task '%s' threw uncaught exception.", diagnosticId, t);
            synchronized (this) {
                if (state == State.RUNNING || state == State.RUNNING_DIRTY) {
                    scheduleNext();
                }
            }
        } finally {
            MDC.remove("task-id");
        }
    }

    /**
     * Schedules the next fetch at the rate, or goes idle with no rate. Called holding this lock.
     */
    private void scheduleNext() {
        // Kept in the same monotonic milliseconds that setRate compares against.
        lastFetchMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        if (rateMillis > 0) {
            state = State.SCHEDULED;
            future = scheduler.schedule(this::fetchValue, rateMillis, TimeUnit.MILLISECONDS);
        } else {
            state = State.IDLE;
        }
    }

    /**
     * Change the rate at which the blocking task callback will be executed. If scheduled or idle, the next execution
     * is rescheduled at the new rate right away. If running, the new rate applies once the current execution finishes.
     *
     * @param rate     The new rate at which the task should execute, zero to turn off.
     * @param unit     The timeunit for the rate parameter.
     */
    public synchronized void setRate(long rate, TimeUnit unit) {
        rateMillis = unit.toMillis(rate);
        LOG.tracef("Task '%s' rate changed to %dms", diagnosticId, rateMillis);
        if (state == State.SCHEDULED || state == State.IDLE) {
            if (future != null) {
                // When the cancel fails, the scheduled run has already started and will pick up
                // the new rate once it completes.
                if (!future.cancel(false)) {
                    return;
                }
                future = null;
            }
            // Tests the raw argument rather than rateMillis, so a sub-millisecond rate still
            // schedules at a delay of 0.
            if (rate > 0) {
                long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                // Counts from the end of the last fetch. Example: rate 1000ms with 300ms since the
                // last fetch gives 700ms; once more than 1000ms have passed it is clamped to 0.
                long nextFetch = Math.max(0L, (rateMillis - (now - lastFetchMillis)));
                state = State.SCHEDULED;
                future = scheduler.schedule(this::fetchValue, nextFetch, TimeUnit.MILLISECONDS);
            } else {
                state = State.IDLE;
            }
        }
    }

    public synchronized long getRateMillis() {
        return rateMillis;
    }
}
