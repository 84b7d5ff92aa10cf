package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A general utility for throttling events.
 *
 * Items are collected and handed to the callback in batches, no more often than once per
 * maxFrequency milliseconds.
 */
public class ThrottlingAggregator<T> {

    /**
     * A callback interface used to deliver items as they are processed.
     */
    public interface Callback<T> {

        void handleDelivery(List<T> items);
    }

    /**
     * One shared thread runs the checks for all aggregators, so a slow callback delays every other
     * one.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    private volatile ScheduledFuture<?> checkFuture = null;

    private volatile long lastDelivery = -1;
    private volatile long firstCheckSinceLastDelivery = -1;
    private final List<T> items = new ArrayList<T>();

    private final long delay;
    private final long maxFrequency;
    private final Callback<T> callback;

    public ThrottlingAggregator(long delay, long maxFrequency, Callback<T> callback) {
        this.delay = delay;
        this.maxFrequency = maxFrequency;
        this.callback = callback;

        // populate last delivery time such that the first throttle-until time is right now
        lastDelivery = System.currentTimeMillis() - maxFrequency;
    }

    public synchronized void processItem(T item) {
        items.add(item);
        if (firstCheckSinceLastDelivery == -1) {
            firstCheckSinceLastDelivery = System.currentTimeMillis();
        }

        // A new or running check is replaced only if cancel succeeds. If a check has already
        // started, its own delivery or reschedule picks up this item.
        if (checkFuture == null || checkFuture.cancel(false)) {
            // If it's been too long since we batched stuff up and sent it onward, do it immediately.
            if (System.currentTimeMillis() - firstCheckSinceLastDelivery > maxFrequency) {
                check();
            }
            // otherwise, schedule for some time in the future
            else {
                checkFuture = scheduleCheckFor(delay);
            }
        }
    }

    private synchronized void check() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastDelivery;

        if (elapsed > maxFrequency) {
            // The callback gets a copy, so clearing items afterward does not affect it. It runs
            // while this object's lock is held.
            try {
                callback.handleDelivery(new ArrayList<T>(items));
            } finally {
                checkFuture = null;
            }

            items.clear();
            lastDelivery = now;
            checkFuture = null;
            firstCheckSinceLastDelivery = -1;
        }
        else {
            // When it is too soon, the check waits out the remainder of the window. For example,
            // with maxFrequency 1000 and elapsed 300 it waits 700 ms.
            checkFuture = scheduleCheckFor(maxFrequency - elapsed);
        }
    }

    private ScheduledFuture<?> scheduleCheckFor(long checkDelay) {
        return EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                check();
            }
        }, checkDelay, TimeUnit.MILLISECONDS);
    }

}
