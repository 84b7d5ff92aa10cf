package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.model.GatewayContext;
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

import org.apache.log4j.Level;

/**
 * Default implementation of a BatchContext
 *
 */
public class BatchContextImpl implements BatchContext {

    /**
     * Floor for every controller's delay; any smaller value passed to the constructor is raised to
     * this, so loops are never closer than 100 ms apart.
     */
    public static final int MIN_DELAY_MS = 100;
    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.execution.batchoperations");

    /**
     * Holds one operation per id, created lazily on first lookup; guarded by synchronizing on this
     * context.
     */
    private final Map<String, BatchOperation> batchOperations = new HashMap<>();
    private final Map<String, BatchOperationFactory> batchOperationFactories = new HashMap<>();

    final AtomicBoolean started = new AtomicBoolean(false);

    final int delay;
    ProviderContext context;
    final ExecutorService executor;
    final ScheduledExecutorService scheduler;

    /**
     * Factory helper for instantiation with Gateway context, ideal for global batch contexts
     * @param context Gateway context from which to retrieve thread execution resources
     * @return BatchContextImpl instance
     */
    public static BatchContextImpl fromGateway(GatewayContext context) {
        return new BatchContextImpl(
            context.getExecutorService(), context.getScheduledExecutorService()
        );
    }

    /**
     * Instantiate batch context with the global scheduler and execution pools
     * @param executor the Gateway ExecutorService instance
     * @param scheduler the Gateway ScheduledExecutorService instance
     */
    public BatchContextImpl(ExecutorService executor, ScheduledExecutorService scheduler) {
        this(executor, scheduler, MIN_DELAY_MS);
    }

    /**
     * Instantiate batch context with the global scheduler and execution pools
     * @param executor Gateway ExecutorService instance
     * @param scheduler the Gateway ScheduledExecutorService instance
     * @param delayMs the shortest delay between execution loops. This is applied after the execution of each batch completes.
     */
    public BatchContextImpl(ExecutorService executor, ScheduledExecutorService scheduler, int delayMs) {
        this.executor = executor;
        this.scheduler = scheduler;
        // Clamps the delay, e.g. delayMs 20 becomes 100 while 250 stays 250.
        this.delay = Math.max(MIN_DELAY_MS, delayMs);
    }

    public void registerFactory(String id, BatchOperationFactory factory) {
        //register
        synchronized (this) {
            batchOperationFactories.put(id, factory);
        }
    }

    @Override
    public <T extends BatchOperation> T getBatchOperation(String id) throws IllegalArgumentException {
        //get or throw error if not found.
        synchronized (this) {
            // computeIfAbsent means each id gets a single instance; later calls return it even if
            // a different factory or class would now apply.
            return (T) batchOperations.computeIfAbsent(id, k -> {
                BatchOperationFactory f = batchOperationFactories.get(id);
                if (f == null)  {
                    // Throwing inside computeIfAbsent leaves no entry behind, so a factory
                    // registered later can still satisfy this id.
                    throw new IllegalArgumentException("Unknown type '" + id + "'");
                }

                BatchOperation op = f.create();
                // The controller is attached before the operation is published in the map, so
                // callers never see an operation without one.
                op.setController(new OpController(id, op, delay));

                return op;
            });
        }
    }

    public <T extends BatchOperation> T getBatchOperation(String id, Class<T> clazz) {
        synchronized (this) {
            return (T) batchOperations.computeIfAbsent(id, k -> {
                try {
                    // Requires a public no-argument constructor; reflection failures surface
                    // unchecked to the caller.
                    BatchOperation op = clazz.newInstance();
                    op.setController(new OpController(id, op, delay));
                    return op;
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    @Override
    public <T extends BatchOperation> T getBatchOperation(String id, Supplier<T> supplier) {
        synchronized (this) {
            return (T) batchOperations.computeIfAbsent(id, k -> {
                T op = supplier.get();
                op.setController(new OpController(id, op, delay));
                return op;
            });
        }
    }

    /**
     * Must be called before any operation runs, since run passes this context to execute.
     */
    public void setup(ProviderContext providerContext) {
        //store the provider context
        this.context = providerContext;
    }

    public void startup() {
        //startup the context, open some doorways

        started.set(true);
    }

    /**
     * Only the first call after startup waits; repeated calls do nothing. Each operation is
     * awaited in turn, up to 60 seconds apiece.
     */
    public void shutdown() {
        //shutdown the context, close some doors
        if (started.compareAndSet(true, false)) {
            batchOperations.values().forEach(op -> {
                //wait for any pending operations to complete
                op.getController().awaitCompletion();
            });
        }
    }

    /**
     * Local BatchContextController to handle internal scheduling and pausing/resuming of batch operations
     */
    protected class OpController implements BatchOperation.BatchContextController, Runnable {

        private final String id;
        private final BatchOperation op;

        private final AtomicBoolean scheduled = new AtomicBoolean();
        private CompletableFuture<Void> pendingTask;

        private Instant pauseUntil = null;

        //keep a local version of the delay, it is possible the batch operation
        //tells us it needs to wait a longer time before executing.
        int thisDelay;

        public OpController(String id, BatchOperation op, int defaultDelay) {
            this.id = id;
            this.op = op;
            // The operation may ask for a longer delay than the context default, but never a
            // shorter one.
            this.thisDelay = Math.max(op.getExecDelayMS(), defaultDelay);
        }

        protected String getLogId() {
            return String.format("%s/%s", id, op.getClass().getSimpleName());
        }

        @Override
        public void awaitCompletion() {
            CompletableFuture<Void> f;
            synchronized (this) {
                f = pendingTask;
            }
            if (f != null) {
                try {
                    // Bounded wait so shutdown cannot hang forever on a stuck operation; timeouts
                    // are only logged.
                    f.get(60, TimeUnit.SECONDS);
                }
                catch (InterruptedException | ExecutionException | TimeoutException e) {
                    logger.warnf("Error waiting for task. id=%s", id, e);
                }
            }
        }

        /**
         * Schedule execution of the internal operation; this is a no-op if the operation is already scheduled;
         * the operation is scheduled to happen as soon as possible following a short delay for stability.
         */
        public void requestExecution() {
            // After shutdown, requests are dropped and the warning is limited to once every 5
            // minutes.
            if (!started.get()) {
                LogUtil.logOncePer(logger, Level.WARN, null,
                    "Attempted to schedule '%s' after shutdown".formatted(getLogId()),
                    5d, TimeUnits.MIN
                );
                return;
            }

            //use compareAndSet to signal execution has already been scheduled.
            if (scheduled.compareAndSet(false, true)) {
                synchronized (OpController.this) {
                    try {

                        // Created before scheduling so awaitCompletion can see it as soon as the
                        // task is queued.
                        pendingTask = new CompletableFuture<>();

                        scheduler.schedule(() -> {
                            // The scheduler only waits out the delay; the actual work is handed to
                            // the executor.
                            executor.execute(this);
                        }, thisDelay, TimeUnit.MILLISECONDS);
                        logger.tracef("Requesting execution for '%s' with %s ms delay", getLogId(), thisDelay);
                    }
                    catch (RejectedExecutionException e) {
                        logger.errorf("Batch process could not be scheduled.", e);
                        // Reset so a later request can try again instead of staying blocked as
                        // already scheduled.
                        scheduled.set(false);
                    }
                }
            }
        }

        /**
         * Pause execution of this controller for at least the specified number of milliseconds.
         * This is not completely reliable, ie some scheduled execution may run while paused
         *
         * @param millis the number of milliseconds to pause this controller for
         */
        public void pause(long millis) {
            // Synchronized with run so the pause check sees a consistent deadline.
            synchronized (this) {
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
                //ensure this controller isn't paused
                try {
                    if (pauseUntil != null) {
                        Instant now = Instant.now();
                        // While paused, the run is deferred by another delay period without
                        // completing the pending task, so the scheduled flag stays set and new
                        // requests stay absorbed.
                        if (!now.isAfter(pauseUntil)) {
                            scheduler.schedule(() -> {
                                executor.execute(this);
                            }, thisDelay, TimeUnit.MILLISECONDS);
                            logger.tracef("Batch context is paused, rescheduling execution for '%s'", getLogId());
                            return;
                        }
                        else {
                            // The pause has expired, so it is cleared and execution proceeds.
                            pauseUntil = null; //may as well
                        }
                    }
                }
                catch (Exception e) {
                    // If rescheduling fails the pending task is completed and the flag cleared,
                    // but execution below still proceeds.
                    logger.errorf("Error rescheduling paused task.", e);
                    synchronized (OpController.this) {
                        pendingTask.complete(null);
                        pendingTask = null;
                        clearScheduled();
                    }
                }
            }


            //execute event, catching any error and log it.
            try {
                long start = System.currentTimeMillis();
                logger.debugf("Beginning execution of '%s'", id);
                // Runs outside the controller lock so pause, resume and awaitCompletion are not
                // blocked by a long operation.
                op.execute(context);
                logger.debugf("Execution of '%s' completed in %s", id, FormatUtil.formatDurationSince(start));
            }
            catch (Throwable t) {
                // Catches everything so the finally block always releases the pending task and
                // scheduled flag.
                logger.error("Uncaught exception executing batch context.", t);
            }
            finally {
                synchronized (OpController.this) {
                    pendingTask.complete(null);
                    pendingTask = null;
                    clearScheduled();
                }
            }
        }

        /**
         * The flag must be cleared before asking shouldSchedule, otherwise requestExecution would
         * see a run still scheduled and drop the new request.
         */
        protected synchronized void clearScheduled() {
            scheduled.set(false);
            try {
                //clear scheduled, check if the op should reschedule
                //important that this be called after clearing scheduled.
                if (op.shouldSchedule()) {
                    logger.debugf("Rescheduling task due to new changes.");
                    requestExecution();
                }
            }
            catch (Throwable t) {
                logger.errorf("Error rescheduling task operation.", t);
            }
        }
    }

    public interface BatchOperationFactory {
        BatchOperation create();
    }
}
