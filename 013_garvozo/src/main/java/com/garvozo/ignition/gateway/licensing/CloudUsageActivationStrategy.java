/*
 * Meters gateway uptime for a usage-billed cloud license and reports it through a cloud usage
 * proxy, producing one record per dimension for each hour. The proxy is chosen from the platform
 * type found in the transient directory. The builder supplies the context, directory, nanosecond
 * ticker and queue wait timeout; the constructor then detects the proxy, builds the license and
 * clamps the CPU count and heap size. On startup, when a proxy exists, the inner lifecycle seeds
 * the queue with zero-quantity records and reports them, then every five minutes turns elapsed
 * time into queued hourly records while the license is valid. Reports drain the queue in order
 * under usageRecordLock, and their results set licenseValid, which gates licenses, details and
 * entities.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.licensing.cloud.AwsUsageProxy;
import com.garvozo.ignition.gateway.licensing.cloud.CloudLicense;
import com.garvozo.ignition.gateway.licensing.cloud.CloudLicenseUtils;
import com.garvozo.ignition.gateway.licensing.cloud.CloudPlatform;
import com.garvozo.ignition.gateway.licensing.cloud.CloudUsageProxy;
import com.garvozo.ignition.gateway.licensing.cloud.CloudUsageRecord;
import com.garvozo.ignition.gateway.licensing.cloud.CloudUsageSubmissionResult;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.entity.Entity;
import com.garvozo.ignition.gateway.model.entity.EntityBuilder;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Provides support for cloud provider usage-based models:
 * <ul>
 *  <li>"Base" usage: {@link #BASE_DIMENSION_ID}
 *  <li>Gateway CPU: {@link #CPU_COUNT_DIMENSION_ID}
 *  <li>Gateway max heap memory: {@link #MAX_HEAP_MEMORY_GIB_DIMENSION_ID}
 * </ul>
 */
public class CloudUsageActivationStrategy extends AbstractActivationStrategy {

    /**
     * Bounds applied to the detected processor count before it becomes the CPU dimension quantity;
     * for example 0 becomes 1 and 48 becomes 32.
     */
    public static final int CPU_COUNT_FLOOR = 1;
    public static final int CPU_COUNT_CEILING = 32;
    /**
     * Dimension identifiers tag each CloudUsageRecord; every accrued hour yields one record per
     * dimension, with quantity 1 for base, cpuCount for CPU and maxHeapMemoryGiB for memory.
     */
    public static final String CPU_COUNT_DIMENSION_ID = "cpu_cores_by_hour";
    /**
     * Bounds applied to the rounded heap size in GiB before it becomes the memory dimension
     * quantity.
     */
    public static final int MAX_HEAP_MEMORY_GIB_FLOOR = 1;
    public static final int MAX_HEAP_MEMORY_GIB_CEILING = 64;
    public static final String MAX_HEAP_MEMORY_GIB_DIMENSION_ID = "memory_gb_by_hour";
    public static final String BASE_DIMENSION_ID = "base_by_hour";

    /**
     * Specifies how many unprocessed usage records may be queued for later reporting effort.
     */
    public static final int USAGE_RECORD_QUEUE_CAPACITY = 18;

    private static final LoggerEx LOG = LoggerEx.newBuilder().build(CloudUsageActivationStrategy.class);

    /**
     * Thread synchronization lock for any usage record operations.
     */
    private final Object usageRecordLock = new Object();

    private final GatewayContext context;
    private final @Nullable CloudUsageProxy cloudUsageProxy;
    private final License cloudLicense;
    /**
     * Monotonic reading in nanoseconds: differences are turned into durations with
     * Duration.ofNanos and into milliseconds with NANOSECONDS.toMillis.
     */
    private final LongSupplier ticker;
    private final Path pathToPlatformTransientDir;
    /**
     * How long a single offer onto the full queue blocks before giving up; defaults to five
     * seconds in the builder.
     */
    private final Duration usageRecordQueueWaitTimeout;
    /**
     * Bounded to USAGE_RECORD_QUEUE_CAPACITY, and each hour adds three records, so at most six
     * unreported hours fit.
     */
    private final LinkedBlockingDeque<CloudUsageRecord> usageRecordQueue;
    /**
     * Both values are computed once at construction and used unchanged for every hourly record and
     * for the environment details.
     */
    private final int cpuCount;
    private final int maxHeapMemoryGiB;

    /**
     * Created only in onStartup when a proxy was detected; stays null otherwise, so callers
     * null-check it.
     */
    private CloudUsageActivationLifecycle lifecycle;
    /**
     * Volatile because it is written from executor and shutdown-hook threads and read by callers;
     * the only assignment is in the lifecycle's setLicenseValid.
     */
    private volatile boolean licenseValid = false;

    private CloudUsageActivationStrategy(GatewayContext context,
                                         Path pathToPlatformTransientDir,
                                         LongSupplier ticker,
                                         Duration usageRecordQueueWaitTimeout) {
        this.context = context;
        this.pathToPlatformTransientDir = pathToPlatformTransientDir;
        this.ticker = ticker;
        this.usageRecordQueueWaitTimeout = usageRecordQueueWaitTimeout;
        // The proxy must be detected first: setupCloudLicense reads its vendor id, and both
        // clamping methods read it to decide whether to warn.
        this.cloudUsageProxy = detectCloudUsageProxy();
        cloudLicense = setupCloudLicense();
        cpuCount = retrieveCpuCount(Runtime.getRuntime().availableProcessors());
        maxHeapMemoryGiB = retrieveMaxHeapMemoryGiB(Runtime.getRuntime().maxMemory());
        usageRecordQueue = new LinkedBlockingDeque<>(USAGE_RECORD_QUEUE_CAPACITY);
    }

    public @Nullable CloudUsageProxy getCloudUsageProxy() {
        return cloudUsageProxy;
    }

    public GatewayContext getContext() {
        return context;
    }

    /**
     * Provide a copy of the usage-record queue state.
     * Note: this method blocks {@link #usageRecordLock}.
     */
    List<CloudUsageRecord> getQueuedRecords() {
        // Copying under the lock keeps the snapshot from catching an accrual pass halfway through
        // adding or reverting an hour's records.
        synchronized (usageRecordLock) {
            return List.copyOf(usageRecordQueue);
        }
    }

    /**
     * Holds the result of the most recent proxy submission; it stays null until reportUsage
     * submits its first record.
     */
    final AtomicReference<CloudUsageSubmissionResult> lastSubmissionResult = new AtomicReference<>();

    @Override
    public Collection<License> getLicenses() {
        // Returns the single cloud license only while licenseValid holds, otherwise an empty list.
        return licenseValid ? List.of(cloudLicense) : List.of();
    }

    @Override
    public boolean isLicenseValid() {
        // Evaluation order matters: licenseValid is only set to true inside a running lifecycle,
        // so lifecycle is never dereferenced while still null.
        return licenseValid && cloudUsageProxy != null && lifecycle.isRunning();
    }

    /**
     * Only the AWSUsage platform yields a proxy; any other platform type, or none read, gives null
     * and leaves the strategy idle.
     */
    private @Nullable CloudUsageProxy detectCloudUsageProxy() {
        return CloudLicenseUtils
            .readCloudPlatformType(pathToPlatformTransientDir)
            .map(cloudPlatformId -> {
                if (cloudPlatformId == CloudPlatform.AWSUsage) {
                    return new AwsUsageProxy(this);
                }
                return null;
            }).orElse(null);
    }

    private CloudLicense setupCloudLicense() {
        // Without a proxy the license is built with a null vendor id.
        var vendorId = cloudUsageProxy != null ? cloudUsageProxy.getVendorId() : null;
        return new CloudLicense(vendorId);
    }

    protected int retrieveCpuCount(int cpuCountRaw) {
        // Clamps into [CPU_COUNT_FLOOR, CPU_COUNT_CEILING]; for example a raw 64 gives
        // min(max(64,1),32) = 32.
        var cpuCountFinal = Math.min(Math.max(cpuCountRaw, CPU_COUNT_FLOOR), CPU_COUNT_CEILING);
        // The warning appears only on gateways that detected a proxy, since only they report these
        // values.
        if (cpuCountRaw != cpuCountFinal && cloudUsageProxy != null) {
            LOG.warnf(
                "Detected CPU Count (%d) was outside of the expected range (%d-%d), using '%d'",
                cpuCountRaw,
                CPU_COUNT_FLOOR,
                CPU_COUNT_CEILING,
                cpuCountFinal
            );
        }
        return cpuCountFinal;
    }

    protected int retrieveMaxHeapMemoryGiB(long byteCount) {
        // Converts bytes to GiB and rounds half to even; 4294967296 bytes gives 4, while 536870912
        // bytes (0.5 GiB) rounds to 0 and is then clamped up to 1.
        var maxHeapMemoryGiBRaw = (int) Math.rint(byteCount / Math.pow(1024, 3));
        var maxHeapMemoryGiBFinal = Math.min(
            Math.max(maxHeapMemoryGiBRaw, MAX_HEAP_MEMORY_GIB_FLOOR),
            MAX_HEAP_MEMORY_GIB_CEILING
        );
        if (maxHeapMemoryGiBRaw != maxHeapMemoryGiBFinal && cloudUsageProxy != null) {
            LOG.warnf(
                "Detected Max Heap Memory (%d) was outside of the expected range (%d-%d), using '%d'",
                maxHeapMemoryGiBRaw,
                MAX_HEAP_MEMORY_GIB_FLOOR,
                MAX_HEAP_MEMORY_GIB_CEILING,
                maxHeapMemoryGiBFinal
            );
        }
        return maxHeapMemoryGiBFinal;
    }

    public void submitReportUsage() {
        // by the time anything calls this method, the lifecycle should be started and running...
        if (lifecycle != null && lifecycle.isRunning()) {
            lifecycle.submitReportUsage();
        }
    }

    @Override
    protected void onStartup() {
        // Without a proxy no lifecycle is started, so nothing is ever accrued or reported and the
        // license stays invalid.
        if (cloudUsageProxy != null) {
            lifecycle = new CloudUsageActivationLifecycle();
            lifecycle.startup();
        }
    }

    @Override
    protected void onShutdown() {
        // Cancels the pending accrual; records still queued are left for the registered shutdown
        // hook.
        if (lifecycle != null) {
            lifecycle.shutdown();
        }
    }

    @Override
    public void contributeLicenseDetails(LicenseDetailCollection.Builder builder) {
        // Adds the cloud license only while isLicenseValid holds, using the same gate as
        // getEntities.
        if (isLicenseValid()) {
            builder.addLicense(cloudLicense);
        }
    }

    @Override
    public Stream<Entity> getEntities() {
        // Once the license is valid the entity is built with an enablement supplier that reads
        // licenseValid live, so a later invalidation shows through it.
        if (!isLicenseValid()) {
            return Stream.empty();
        }
        return Stream.of(
            new EntityBuilder("Cloud License")
                .enablement(() -> licenseValid)
                .build()
        );
    }

    Map<String, String> getCloudEnvironmentDetails() {
        // Insertion order is kept: CPU count, heap GiB, then whatever the proxy adds; the map
        // stays empty when there is no proxy.
        var details = new LinkedHashMap<String, String>(4);
        if (cloudUsageProxy != null) {
            details.put(BundleUtil.i18n("cloud.cpuCount"), String.valueOf(cpuCount));
            details.put(BundleUtil.i18n("cloud.heapMemoryGiB"), String.valueOf(maxHeapMemoryGiB));

            cloudUsageProxy.contributeEnvironmentDetails(details);
        }
        return details;
    }

    /**
     * Runs the accrue-and-report cycle; every queue access in it happens under usageRecordLock,
     * and it shares licenseValid, the queue and the proxy with the outer strategy.
     */
    private class CloudUsageActivationLifecycle extends AbstractLifecycle {

        /**
         * Delay between one accrual run and the next one it schedules.
         */
        public static final int USAGE_ACCRUAL_INTERVAL_MINUTES = 5;

        /**
         * Gateway's up-time by way of {@link #ticker} when usage was last
         * checked-in with {@link #accrueUsage()}.
         */
        final AtomicLong lastUsageCheckin = new AtomicLong();

        /**
         * Gateway's up-time by way of {@link #ticker} when usage was last
         * submitted successfully.
         */
        final AtomicLong lastUsageReport = new AtomicLong();

        /**
         * Current amount of usage of time pending to be reported or discarded.
         */
        final AtomicReference<Duration> accruedUsage = new AtomicReference<>(Duration.ZERO);

        /**
         * Handle to the upcoming scheduled {@link #accrueUsage()}, used to cancel it.
         */
        private final AtomicReference<Future<?>> nextUsageAccrual = new AtomicReference<>();

        @SuppressWarnings("ConstantConditions")
        public CloudUsageActivationLifecycle() {
            // Both checkpoints start from the same reading, so the first accrual measures from
            // lifecycle creation and the first failed-report log measures from there too.
            lastUsageCheckin.set(ticker.getAsLong());
            lastUsageReport.set(lastUsageCheckin.get());
        }

        /**
         * Sets {@link #licenseValid} state and provides logging around any state changes.
         * Also provide LIC status change notice if state changed.
         */
        private void setLicenseValid(boolean newLicenseValid) {
            // Only a real transition is logged and fires a change, so repeated VALID results do
            // not notify listeners.
            if (licenseValid != newLicenseValid) {
                LOG.debugf("License is now %s", newLicenseValid ? "VALID" : "INVALID");
                licenseValid = newLicenseValid;
                fireChange();
            }
        }

        /**
         * Schedules the next {@link #accrueUsage()} excursion.
         */
        private void scheduleUsageAccrual() {
            // A one-shot schedule; each accrueUsage run ends by calling this again, which forms
            // the repeating cycle that onShutdown stops by cancelling the stored future.
            var future = context
                .getScheduledExecutorService()
                .schedule(this::accrueUsage, USAGE_ACCRUAL_INTERVAL_MINUTES, TimeUnit.MINUTES);
            nextUsageAccrual.set(future);
        }

        /**
         * Measures uptime elapsed since last accrual check and, if validity rules are held, adds respective usage units to
         * {@link #usageRecordQueue}.
         * If any units are available for reporting, then a {@link #submitReportUsage()} is also submitted to attempt
         * reporting, within {@link #usageRecordLock}.
         * Regardless of lock outcomes, the next scheduling of this is done outside of this lock.
         */
        private void accrueUsage() {

            // Returning here also skips scheduleUsageAccrual, so a stopped lifecycle ends the
            // accrual chain.
            if (!isRunning()) {
                LOG.debug("Lifecycle is not running, skipping usage accrual");
                return;
            }

            LOG.tracef("Accruing usage records fired (prior to lock)");
            var shouldPerformUsageReporting = false;

            // Shares the lock with reportUsage, so while this block runs nothing drains the queue;
            // an offer onto a full queue waits out the timeout and then fails.
            synchronized (usageRecordLock) {
                var currentCheckin = ticker.getAsLong();
                var elapsedUsage = Duration.ofNanos(currentCheckin - lastUsageCheckin.get());
                // Normal gaps are about five minutes; toHours truncates, so 1h59m is accepted
                // while 2h or more, or a backwards ticker, is dropped.
                if (elapsedUsage.isNegative() || elapsedUsage.toHours() > 1) {
                    LOG.warnf("Detected negative or excessive elapsed usage, skipping: %s", elapsedUsage);
                } else {
                    // Time counts only while the license is valid and the lifecycle is running;
                    // after an invalidation, accrual stops until a VALID report restores it.
                    if (isLicenseValid()) {
                        accruedUsage.updateAndGet(duration -> duration.plus(elapsedUsage));
                    }
                }
                // Updated in both branches so a skipped gap is discarded rather than counted by
                // the next run.
                lastUsageCheckin.set(currentCheckin);

                var au = accruedUsage.get();
                LOG.debugf("Accrued usage: %s", au);

                // Turns each whole hour into three records and leaves the remainder; for example
                // 2h10m queues two hours and leaves 10m.
                while (au.toHours() > 0) {
                    var previousAccruedUsage = au;
                    var success = new AtomicBoolean(false);
                    // Spreads timestamps back from now: with 2h10m the first hour is stamped now
                    // minus 1h and the second now.
                    var timestamp = Instant.now().minus(au.toHours() - 1, TimeUnit.HOURS.toChronoUnit());
                    var usageRecords = List.of(
                        new CloudUsageRecord(BASE_DIMENSION_ID, 1, timestamp),
                        new CloudUsageRecord(CPU_COUNT_DIMENSION_ID, cpuCount, timestamp),
                        new CloudUsageRecord(MAX_HEAP_MEMORY_GIB_DIMENSION_ID, maxHeapMemoryGiB, timestamp)
                    );
                    // allMatch stops at the first failed offer, so the remaining records of that
                    // hour are not offered at all.
                    success.set(usageRecords.stream().allMatch(this::maybeAccrueUsageRecord));
                    if (success.get()) {
                        // an hour from accrued usage is being queued for report.
                        au = accruedUsage.updateAndGet(d -> d.minusHours(1));
                    }
                    // On failure the partial hour is removed from the queue, all accrued time is
                    // discarded and the license is tripped invalid.
                    if (!success.get() || previousAccruedUsage.equals(au)) {
                        // pull back any records that made it onto the queue via this pass.
                        if (usageRecordQueue.removeAll(usageRecords)) {
                            LOG.debugf("Reverted usageRecordsQueue back to previous state");
                        }
                        // discard current accrued usage.
                        accruedUsage.set(Duration.ZERO);
                        // trip invalidity for the license.
                        setLicenseValid(false);
                        // short-circuit long loop, you're done here now.
                        break;
                    }
                }

                // Any pending record, including older retries, triggers a report pass once the
                // lock is released.
                if (usageRecordQueue.peek() != null) {
                    shouldPerformUsageReporting = true;
                }
            }
            // outside of synchronized (lock) block finishing up
            if (shouldPerformUsageReporting) {
                submitReportUsage();
            }
            scheduleUsageAccrual();
        }

        private boolean maybeAccrueUsageRecord(CloudUsageRecord usageRecord) {
            return maybeAccrueUsageRecord(usageRecord, false);
        }

        /**
         * Returns false when the offer times out or the thread is interrupted; callers treat that
         * as a reason to revert or invalidate.
         */
        private boolean maybeAccrueUsageRecord(CloudUsageRecord usageRecord, boolean offerFirst) {
            var success = false;
            var queueingStart = ticker.getAsLong();
            try {
                // Requeued records go to the head so a retried record is submitted again before
                // newer ones, keeping submission order.
                if (offerFirst) {
                    success = usageRecordQueue.offerFirst(
                        usageRecord,
                        usageRecordQueueWaitTimeout.toMillis(),
                        TimeUnit.MILLISECONDS
                    );
                } else {
                    success = usageRecordQueue.offer(
                        usageRecord,
                        usageRecordQueueWaitTimeout.toMillis(),
                        TimeUnit.MILLISECONDS
                    );
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the executor or hook thread can still see it.
                LOG.error("Interrupted during usage record queuing attempt", e);
                Thread.currentThread().interrupt();
                return false;
            } finally {
                // Logs the time spent waiting for queue space in every case, including timeouts
                // and interrupts.
                var queueingEnd = ticker.getAsLong();
                LOG.debugf(
                    "Usage record %s operation was %s and concluded in %d ms", (offerFirst ? "queue-first" : "queue"),
                    (success ? "successful" : "aborted"),
                    TimeUnit.NANOSECONDS.toMillis(queueingEnd - queueingStart)
                );
            }
            if (success) {
                LOG.debugf("%s usage record: %s", (offerFirst ? "Requeued" : "Accrued"), usageRecord);
            }
            return success;
        }

        private void submitReportUsage() {
            // Runs the pass asynchronously; the shutdown hook calls reportUsage directly instead.
            context.getExecutorService().execute(this::reportUsage);
        }

        /**
         * Attempt to report accrued units of usage.
         */
        private void reportUsage() {
            LOG.tracef("Reporting usage records fired (prior to lock)");
            // Holds the lock for the whole pass, including every proxy submission, so accrual runs
            // wait until it finishes.
            synchronized (usageRecordLock) {
                var usageRecord = usageRecordQueue.poll();
                if (usageRecord == null) {
                    LOG.debug("No usage records to report");
                    return;
                }

                // The loop ends when the queue is empty, after INVALID clears it, or after a
                // retryable result puts the record back at the head.
                while (usageRecord != null) {
                    // handled by lifecycle management
                    assert cloudUsageProxy != null;
                    var result = cloudUsageProxy.submitUsageRecord(usageRecord);
                    // Recorded before the switch, so it reflects every outcome, including discards
                    // and unknown results.
                    lastSubmissionResult.set(result);
                    var requeueSuccess = true;
                    var retryRequested = false;
                    switch (result) {
                        // A VALID result is the only path that sets licenseValid to true; the seed
                        // records sent at startup are the first chance.
                        case VALID -> {
                            LOG.debugf("Submission result was valid for record: %s", usageRecord);
                            lastUsageReport.set(ticker.getAsLong());
                            setLicenseValid(true);
                        }

                        // Clearing the queue drops every pending record, so the next poll returns
                        // null and the loop ends.
                        case INVALID -> {
                            LOG.errorf("Failed to report usage record: %s", usageRecord);
                            usageRecordQueue.clear();
                            setLicenseValid(false);
                        }

                        // The record goes back to the head, and the pass stops so it is retried on
                        // a later pass rather than right away.
                        case DEFERRED_RETRYABLE -> {
                            LOG.debugf("Submission was deferred, will retry on next cycle: %s", usageRecord);
                            requeueSuccess = maybeAccrueUsageRecord(usageRecord, true);
                            retryRequested = true;
                        }

                        // Logs how long it has been since the last VALID result, then requeues the
                        // record at the head like a deferral.
                        case FAILED_RETRYABLE -> {
                            var nanoSinceLastUsageReport = ticker.getAsLong() - lastUsageReport.get();
                            LOG.warnf(
                                "Failed to report usage record (last success was %s): %s",
                                Duration.ofNanos(nanoSinceLastUsageReport),
                                usageRecord
                            );
                            requeueSuccess = maybeAccrueUsageRecord(usageRecord, true);
                            retryRequested = true;
                        }

                        // The record is dropped and the loop continues with the next one.
                        case FAILED_DISCARD -> {
                            LOG.warnf(
                                "Failed to report usage record (possible duplicate submission?), discarding: %s",
                                usageRecord
                            );
                        }

                        default -> {
                            LOG.errorf(
                                "Unknown result from usage record submission: %s, discarding: %s",
                                result,
                                usageRecord
                            );
                        }
                    }
                    // there was an issue (requeuing a record), so trip invalidity for the license.
                    if (!requeueSuccess) {
                        // A record that could not be put back is lost from the queue, so the
                        // license is made invalid.
                        LOG.errorf("Requeuing record failed, tripping license", usageRecord);
                        setLicenseValid(false);
                    }
                    // get next item to process, if not queued for retry.
                    usageRecord = retryRequested ? null : usageRecordQueue.poll();
                }
            }
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected void onStartup() {
            // Keeps the lifecycle idle when there is no proxy: no seed records, shutdown hook or
            // scheduling.
            if (cloudUsageProxy == null) {
                LOG.debug("No CloudUsageProxy was detected, going idle.");
                return;
            }

            synchronized (usageRecordLock) {
                // zero-queue and seed with reset values
                usageRecordQueue.clear();
                // The queue is emptied and seeded with zero-quantity records for each dimension,
                // giving the first report pass something to submit without billing any usage.
                var timestamp = Instant.now();
                var usageRecords = List.of(
                    new CloudUsageRecord(BASE_DIMENSION_ID, 0, timestamp),
                    new CloudUsageRecord(CPU_COUNT_DIMENSION_ID, 0, timestamp),
                    new CloudUsageRecord(MAX_HEAP_MEMORY_GIB_DIMENSION_ID, 0, timestamp)
                );
                // Offer results are ignored here; the queue was just cleared, so three records fit
                // well within its capacity.
                usageRecords.forEach(this::maybeAccrueUsageRecord);
            }

            // setup shutdown hook that runs an actual reporting usage call
            // this will be a blocking call (outside the threadpool)
            IgnitionGateway.get().getShutdownManager().addAsyncShutdownHook(new ShutdownHook());

            // now setup the scheduled usage calls
            scheduleUsageAccrual();
            // Reports the seed records right away instead of waiting for the first five-minute
            // accrual.
            submitReportUsage();
        }

        @Override
        protected void onShutdown() {
            // getAndSet clears the handle so a second shutdown does not cancel the same future
            // again; cancel(false) lets an accrual already running finish.
            var future = nextUsageAccrual.getAndSet(null);
            if (future != null) {
                future.cancel(false);
            }
        }

        /**
         * Registered as an async shutdown hook in onStartup so queued records get one last report
         * pass when the gateway stops.
         */
        protected class ShutdownHook extends Thread {
            ShutdownHook() {
                super("cloud-usage-activation-async-shutdown-hook");
            }

            @Override
            public void run() {
                // Runs reportUsage on this thread and not on the executor, so the pass completes
                // within the hook itself.
                CloudUsageActivationLifecycle.this.reportUsage();
            }
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private GatewayContext gatewayContext;
        private Path pathToPlatformTransientDir;
        private LongSupplier ticker;
        /**
         * Used unless setUsageRecordQueueWaitTimeout replaces it.
         */
        private Duration usageRecordQueueWaitTimeout = Duration.ofSeconds(5);

        public Builder setGatewayContext(GatewayContext gatewayContext) {
            this.gatewayContext = gatewayContext;
            return this;
        }

        public Builder setPathToPlatformTransientDir(Path pathToPlatformTransientDir) {
            this.pathToPlatformTransientDir = pathToPlatformTransientDir;
            return this;
        }

        public Builder setTicker(LongSupplier ticker) {
            this.ticker = ticker;
            return this;
        }

        public Builder setUsageRecordQueueWaitTimeout(Duration usageRecordQueueWaitTimeout) {
            this.usageRecordQueueWaitTimeout = usageRecordQueueWaitTimeout;
            return this;
        }

        public CloudUsageActivationStrategy build() {
            // All four values must be set, since the constructor uses them at once to detect the
            // proxy and read the ticker.
            Objects.requireNonNull(gatewayContext, "gateway context is required");
            Objects.requireNonNull(pathToPlatformTransientDir, "path to platform transient dir is required");
            Objects.requireNonNull(ticker, "ticker is required");
            Objects.requireNonNull(usageRecordQueueWaitTimeout, "usage record queue wait timeout is required");

            return new CloudUsageActivationStrategy(
                gatewayContext,
                pathToPlatformTransientDir,
                ticker,
                usageRecordQueueWaitTimeout
            );
        }
    }

}
