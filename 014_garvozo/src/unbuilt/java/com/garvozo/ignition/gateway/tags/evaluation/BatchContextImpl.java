/*
 * Runs each registered batch operation in delayed, merged executions. An operation is created once
 * per id from a registered factory, a class or a supplier, cached, and given an OpController. A
 * request for execution schedules at most one pending run after that controller's delay: the
 * scheduler waits out the delay and the executor runs the operation. After each run the controller
 * clears its flag and schedules again if the operation still reports work. Requests are ignored
 * until startup is called and again after shutdown, which waits for each operation's pending run.
 */
package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

public class BatchContextImpl implements BatchContext {
    /**
     * Lower bound in milliseconds for both the context delay and each controller's delay.
     */
    public static final int MIN_DELAY_MS = 100;

    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.execution.batchoperations");

    /**
     * Caches one operation per id; the getters read and fill it while holding this object's
     * monitor.
     */
    private final Map<String, BatchOperation> batchOperations = new HashMap<>();
    private final Map<String, BatchOperationFactory> batchOperationFactories = new HashMap<>();
    /**
     * Gates requestExecution: it is set by startup and cleared by the first shutdown that follows.
     */
    final AtomicBoolean started = new AtomicBoolean(false);
    final int delay;
    final ProviderContext context;
    final ExecutorService executor;
    final ScheduledExecutorService scheduler;

    public BatchContextImpl(ProviderContext context, ExecutorService executor, ScheduledExecutorService scheduler) {
        this(context, executor, scheduler, MIN_DELAY_MS);
    }

    public BatchContextImpl(ProviderContext context, ExecutorService executor, ScheduledExecutorService scheduler, int delayMs) {
        this.context = context;
        this.executor = executor;
        this.scheduler = scheduler;
        // For example, a requested 20 ms becomes 100 ms, while 250 ms stays 250 ms.
        this.delay = Math.max(MIN_DELAY_MS, delayMs);
    }

    public void registerFactory(String id, BatchOperationFactory factory) {
        synchronized (this) {
            batchOperationFactories.put(id, factory);
        }
    }

    @Override
    public <T extends BatchOperation> T getBatchOperation(String id) throws IllegalArgumentException {
        synchronized (this) {
            // Because this runs under the lock, concurrent callers with the same id get the same
            // instance. An unknown id throws from inside computeIfAbsent, so nothing is cached and
            // a factory registered later can still be used.
            BatchOperation operation = batchOperations.computeIfAbsent(id, k -> {
                BatchOperationFactory f = batchOperationFactories.get(id);
                if (f == null) {
                    throw new IllegalArgumentException("Unknown type '" + id + "'");
                }
                BatchOperation op = f.create();
                op.setController(new OpController(id, op, delay));
                return op;
            });

            // The cast is unchecked, so asking for the wrong type surfaces as a ClassCastException
            // at the caller.
            return (T) operation;
        }
    }

    @Override
    public <T extends BatchOperation> T getBatchOperation(String id, Class<T> clazz) {
        synchronized (this) {
            BatchOperation operation = batchOperations.computeIfAbsent(id, k -> {
                try {
                    // Needs an accessible no-argument constructor; reflective failures are
                    // rethrown unchecked and leave the id uncached. If the id is already cached,
                    // the existing operation is returned and clazz is ignored.
                    BatchOperation op = clazz.newInstance();
                    op.setController(new OpController(id, op, delay));
                    return op;
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            });
            return (T) operation;
        }
    }

    @Override
    public <T extends BatchOperation> T getBatchOperation(String id, Supplier<T> s) {
        synchronized (this) {
            // The supplier is called only when the id is not cached yet.
            BatchOperation o = batchOperations.computeIfAbsent(id, k -> {
                T op = s.get();
                op.setController(new OpController(id, op, delay));
                return op;
            });
            return (T) o;
        }
    }

    public void startup() {
        started.set(true);
    }

    public void shutdown() {
        // compareAndSet lets only one shutdown after startup do the waiting. Each operation's wait
        // is capped at 60 seconds, run one after another.
        if (started.compareAndSet(true, false)) {
            batchOperations.values().forEach(op -> op.getController().awaitCompletion());
        }
    }

    /**
     * Allows at most one run of its operation to be scheduled or in progress at a time, using the
     * scheduled flag. pendingTask is the future that awaitCompletion waits on, and each run
     * completes it.
     */
    protected class OpController implements BatchOperation.BatchContextController, Runnable {
        private final String id;
        private BatchOperation op;
        private volatile boolean scheduled = false;
        private CompletableFuture<Void> pendingTask;
        private Instant pauseUntil = null;
        int thisDelay;

        public OpController(String id, BatchOperation op, int defaultDelay) {
            this.id = id;
            this.op = op;
            // For example, an operation asking for 500 ms gets 500, and one asking for 0 gets the
            // context default of at least 100.
            this.thisDelay = Math.max(op.getExecDelayMS(), defaultDelay);
        }

        protected String getLogId() {
            return String.format("%s/%s", id, op.getClass().getSimpleName());
        }

        @Override
        public void awaitCompletion() {
            CompletableFuture<Void> f;
            // Only the future is read under the lock and the wait happens outside it. run's
            // finally must take this monitor to complete the future, so waiting while holding it
            // would block until the timeout.
            synchronized (this) {
                f = pendingTask;
            }
            if (f != null) {
                try {
                    // A timeout or failure is only logged; awaitCompletion still returns normally.
                    f.get(60, TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    logger.warn("Error waiting for task", e);
                }
            }
        }

        public void requestExecution() {
            if (!started.get()) {
                logger.warnf("Attempted to schedule '%s' after shutdown", getLogId());
                return;
            }
            synchronized (this) {
                // A request made while a run is pending is merged into that run. Changes arriving
                // during a run are picked up by the shouldSchedule check after it.
                if (!scheduled) {
                    scheduled = true;
                    try {
                        pendingTask = new CompletableFuture<>();
                        // The scheduler only times the delay and then hands this controller to the
                        // executor, where run performs the operation.
                        scheduler.schedule(() -> executor.execute(this), thisDelay, TimeUnit.MILLISECONDS);
                        logger.tracef("Requesting execution for '%s' with %s ms delay", getLogId(), thisDelay);
                    } catch (RejectedExecutionException e) {
                        logger.errorf("Batch process could not be scheduled.", e);
                        // Resetting the flag lets a later request try to schedule again.
                        scheduled = false;
                    }
                }
            }
        }

        public void pause(long millis) {
            synchronized (this) {
                // For example, pause(1000) with a 100 ms delay makes about ten runs reschedule
                // themselves before the operation executes again.
                pauseUntil = Instant.now().plusMillis(millis);
            }
        }

        public void resume() {
            synchronized (this) {
                pauseUntil = null;
            }
        }

        @Override
        public void run() {
            synchronized (this) {
                try {
                    if (pauseUntil != null ) {
                        Instant now = Instant.now();
                        // Being exactly at pauseUntil still counts as paused.
                        if (!now.isAfter(pauseUntil)) {
                            // Rescheduling leaves scheduled set and pendingTask open, so new
                            // requests still merge and awaitCompletion keeps waiting through the
                            // pause.
                            scheduler.schedule(() -> executor.execute(this), thisDelay, TimeUnit.MILLISECONDS);
                            logger.tracef("Batch context is paused, rescheduling execution for '%s'", getLogId());
                            return;
                        }
                        pauseUntil = null;
                    }
                } catch (Exception e) {
                    logger.errorf("Error rescheduling paused task.", e);
                    synchronized (this) {
                        pendingTask.complete(null);
                        pendingTask = null;
                        clearScheduled();
                    }
                }
            }
            try {
                long start = System.currentTimeMillis();
                logger.debugf("Beginning execution of '%s'", id);
                // Throwable is caught so a failing operation is logged here instead of escaping to
                // the executor thread.
                op.execute(context);
                logger.debugf("Execution of '%s' completed in %s", id, FormatUtil.formatDurationSince(start));
            } catch (Throwable t) {
                logger.error("Uncaught exception executing batch context.", t);
            } finally {
                synchronized (this) {
                    // Completing the future releases any awaitCompletion caller before the flag is
                    // cleared.
                    pendingTask.complete(null);
                    pendingTask = null;
                    // Clears scheduled flag and reschedules if necessary.
                    clearScheduled();
                }
            }
        }

        // Should only ever be called when a task finishes.
        protected synchronized void clearScheduled() {
            // The flag must be cleared before requestExecution is called, or that call would see a
            // run still scheduled and do nothing. The monitor is reentrant, so requestExecution
            // can lock it again here; after shutdown it only logs a warning.
            scheduled = false;
            try {
                if (op.shouldSchedule()) {
                    logger.debugf("Rescheduling task due to new changes.");
                    requestExecution();
                }
            } catch (Throwable t) {
                logger.errorf("Error rescheduling task operation.", t);
            }
        }
    }

    /**
     * Used by getBatchOperation(String): create is called only when no operation is cached for the
     * id.
     */
    public interface BatchOperationFactory {
        BatchOperation create();
    }
}
