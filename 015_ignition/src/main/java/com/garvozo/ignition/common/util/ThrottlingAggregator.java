package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Delay + Throttling aggregator for delivering batches of interesting objects.
 *
 * This is a thread-safe way to achieve these goals:
 * - Longer batches of updates never take too long to deliver, so the user can see results.
 * - Bursts of updates don't produce severe thrashing.
 * - Relatively quiet notifications still get updated in a timely manner, so they don't hang for too long.
 */
public class ThrottlingAggregator<T> {

    private static final Logger log = LoggerFactory.getLogger(ThrottlingAggregator.class);

    /**
     * A single thread shared by all aggregators.
     * <p>
     * You must be careful to offload long-lived tasks or else they will potentially delay all
     * outstanding Delay/Throttling updates.
     */
    private static final ScheduledExecutorService EXECUTOR =
        Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "throttling-aggregator"));

    // Future for the next scheduled callback delivery.
    private volatile ScheduledFuture<?> checkFuture = null;

    // When the callback was made to deliver updates. -1 if no deliveries made.
    private volatile long lastDelivery = -1L;

    // The first time processItem was called since the last batch was processed. This is used to prevent extremely
    // long delay times. -1 if not yet processing a batch.
    private volatile long firstCheckSinceLastDelivery = -1L;

    // Container to hold updates as we wait for the right time to callback.
    private final List<T> items = new ArrayList<>();

    // The desired delay time, in milliseconds.
    private final long delayMillis;

    // The desired maximum update frequency, in milliseconds.
    private final long maxFrequencyMillis;

    private final Callback<T> callback;

    /**
     * Answers "how long do we want to hold an update for?" and "what is the slowest update delivery we'll allow?"
     *
     * The main objective is to hold an update for at least {@code delayMillis}, and keep updates from being delivered
     * more than once every {@code maxFrequencyMillis}.
     */
    public ThrottlingAggregator(long delayMillis, long maxFrequencyMillis, Callback<T> callback) {
        this.delayMillis = delayMillis;
        this.maxFrequencyMillis = maxFrequencyMillis;
        this.callback = callback;

        // Initialize the last delivery time so that the next call is 'as soon as possible'.
        this.lastDelivery = System.currentTimeMillis() - maxFrequencyMillis;
    }

    public long getDelayMillis() {
        return delayMillis;
    }

    public long getMaxFrequencyMillis() {
        return maxFrequencyMillis;
    }

    /**
     * Called when an item needs to be processed. An item is something that will eventually be delivered to the callback,
     * possibly batched with other items.
     */
    public synchronized void processItem(T item) {
        // Cancelling a pending check defers delivery by delayMillis on each new item. If cancel
        // fails because a check is running, nothing is scheduled; that synchronized check delivers
        // this item once processItem returns. Example: delay 100 and maxFrequency 1000, with items
        // every 50 ms, deliver at about 1000 ms after the first item.
        items.add(item);

        // Marks the start of a batch, and is reset only after a delivery.
        if (firstCheckSinceLastDelivery == -1) {
            firstCheckSinceLastDelivery = System.currentTimeMillis();
        }

        // Schedule a future callback delivery if we need to.
        //  1. There is no current future.
        //  2. The current future was successfully cancelled.
        //  3. The future has already finished.
        if ((checkFuture == null) || (checkFuture.cancel(false)) || (checkFuture.isDone())) {
            // The current time can never deviate from the first item of the batch by more than maxFrequency.
            // This keeps a continuous stream of events from pushing out the delivery forever.
            if (System.currentTimeMillis() - firstCheckSinceLastDelivery > maxFrequencyMillis) {
                // Okay to check right away.
                check();
            } else {
                // Not ready to check yet. We wait for the delay time so we can catch and aggregate any straggling
                // updates.
                checkFuture = scheduleCheckFor(delayMillis, MDC.getCopyOfContextMap());
            }
        }
    }

    /**
     * Runs on the executor thread or, when called from processItem, on the caller's thread. Either
     * way it holds this object's lock, so processItem blocks during delivery.
     */
    private synchronized void check() {
        long now = System.currentTimeMillis();
        // Example: with maxFrequency 1000 and the last delivery at t=0, a check at t=400
        // reschedules for t=1000.
        long elapsed = now - lastDelivery;

        // Make sure that we don't execute faster than the maximum desired update frequency.
        if (elapsed > maxFrequencyMillis) {
            // Items are cleared even if the callback throws, so a failed batch is never
            // redelivered.
            try {
                // Hand over a copy so it can be iterated safely on another thread.
                callback.handleDelivery(new ArrayList<>(items));
            } catch (Throwable t) {
                log.error("Error delivering aggregated items; dropping this batch.", t);
            } finally {
                // Reset so we can accumulate the next batch and possibly reschedule.
                items.clear();
                lastDelivery = now;
                checkFuture = null;
                firstCheckSinceLastDelivery = -1;
            }

        } else {
            // schedule a check for when we're allowed to check next
            checkFuture = scheduleCheckFor(maxFrequencyMillis - elapsed, MDC.getCopyOfContextMap());
        }
    }

    /**
     * The caller's MDC is captured when scheduling and applied on the shared thread. It is then
     * cleared so it cannot leak into another aggregator's task.
     */
    private ScheduledFuture<?> scheduleCheckFor(long checkDelay, Map<String, String> contextMap) {
        return EXECUTOR.schedule(
            new Runnable() {
                @Override
                public void run() {
                    // Propagate the inbound tracing info.
                    if (contextMap != null) {
                        MDC.setContextMap(contextMap);
                    }

                    try {
                        check();
                    } catch (Throwable t) {
                        log.error("Unexpected error running throttling aggregator check.", t);
                    } finally {
                        MDC.clear();
                    }
                }
            },
            checkDelay,
            TimeUnit.MILLISECONDS
        );
    }

    public interface Callback<T> {

        void handleDelivery(List<T> items);
    }
}
