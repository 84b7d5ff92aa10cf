/*
 * Collapses a burst of update calls into one delivery of the most recent value. Each update
 * cancels the pending delayed task and schedules a new one on a single-thread scheduler, so
 * onDataCallback runs on that thread only after waitTime milliseconds pass with no newer update.
 * The optional start callback runs once per burst, on the first update after the previous
 * delivery. The lock guards the started flag and the pending future against the scheduler thread.
 */
package com.garvozo.ignition.designer.mvvm;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

public final class Debouncer<T> {
    private final Object lock = new Object();
    private final long waitTime;
    private final Consumer<T> onStartCallback; // called when the debounce process starts
    private final Consumer<T> onDataCallback; // called when data is ready to be sent
    private final ScheduledExecutorService executorService;
    private boolean hasStarted = false;
    private ScheduledFuture<?> future;

    public Debouncer(long waitTime, Consumer<T> onDataCallback) {
        this(waitTime, onDataCallback, null);
    }

    public Debouncer(Consumer<T> onDataCallback, @Nullable Consumer<T> onStartCallback) {
        // Uses a 250 ms wait. For example, updates at 0 ms and 100 ms cancel the first task, and
        // one delivery of the second value happens at about 350 ms.
        this(250, onDataCallback, onStartCallback);
    }

    public Debouncer(long waitTime, Consumer<T> onDataCallback, @Nullable Consumer<T> onStartCallback) {
        this.onDataCallback = onDataCallback;
        this.waitTime = waitTime;
        this.onStartCallback = onStartCallback;
        this.executorService = Executors.newSingleThreadScheduledExecutor();
    }

    public void update(T value) {
        synchronized (lock) {
            if (!hasStarted) {
                if (onStartCallback != null) {
                    // Runs on the caller's thread while the lock is held, before the first task is
                    // scheduled.
                    onStartCallback.accept(value);
                }
                hasStarted = true;
            }
            cancelCurrentTask();
            scheduleTask(value, waitTime);
        }
    }

    private void cancelCurrentTask() {
        if (future != null && !future.isDone()) {
            // Passing false does not interrupt a delivery that is already running; only a task
            // still waiting is dropped.
            future.cancel(false);
        }
    }

    private void scheduleTask(T value, long executionDelay) {
        future = executorService.schedule(() -> notifyConsumer(value), executionDelay, TimeUnit.MILLISECONDS);
    }

    private void notifyConsumer(T value) {
        onDataCallback.accept(value);
        synchronized (lock) {
            // Cleared after the callback so that the next update begins a new burst and fires the
            // start callback again.
            hasStarted = false;
        }
    }
}
