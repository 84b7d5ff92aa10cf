package com.garvozo.ignition.common.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executor;

/**
 * Hands submitted items to a callback one at a time, in submission order, on threads of a shared executor. At most
 * one item of a queue is being handled at any time, so several queues can share a pool without their items
 * overlapping. While paused, items are kept but not handled.
 */
public class SerialExecutionQueue<T> {

    private static final LoggerEx LOG = LogUtil.getSystemLogger("util.SerialExecutionQueue");

    /**
     * Handles one item.
     */
    public interface ExecutionCallback<T> {
        void execute(T item);
    }

    private final ExecutionCallback<T> callback;
    private final Executor executor;
    private final Deque<T> items = new ArrayDeque<>();

    /**
     * Guarded by items: true from the moment a drain task is handed to the executor until it finds
     * nothing to do, so at most one drain runs.
     */
    private boolean running;
    private boolean paused;

    public SerialExecutionQueue(ExecutionCallback<T> callback, Executor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    /**
     * @return a callback that ignores every item
     */
    public static <T> ExecutionCallback<T> noOpCallback() {
        return item -> {
        };
    }

    /**
     * Adds the item to the end of the queue.
     */
    public void submit(T item) {
        synchronized (items) {
            items.addLast(item);
            startIfNeeded();
        }
    }

    /**
     * Adds the item to the front of the queue, so it is handled next.
     */
    public void submitToHead(T item) {
        synchronized (items) {
            // If a drain is running, this item follows the one currently being handled.
            items.addFirst(item);
            startIfNeeded();
        }
    }

    /**
     * @return the number of items waiting to be handled
     */
    public int size() {
        synchronized (items) {
            return items.size();
        }
    }

    /**
     * Stops handing out items; the item being handled finishes.
     */
    public void pause() {
        synchronized (items) {
            // The drain checks this before each item, so the item in progress is not interrupted.
            paused = true;
        }
    }

    /**
     * Resumes handing out items after {@link #pause()}.
     */
    public void resume() {
        synchronized (items) {
            paused = false;
            startIfNeeded();
        }
    }

    private void startIfNeeded() {
        if (!running && !paused && !items.isEmpty()) {
            // Set before handing the task over, so a submit that arrives before the task starts
            // does not start a second drain.
            running = true;
            executor.execute(this::drain);
        }
    }

    private void drain() {
        while (true) {
            T item;
            synchronized (items) {
                if (paused || items.isEmpty()) {
                    // Cleared under the same lock that submit() takes, so an item added just after
                    // this check starts a new drain instead of waiting forever.
                    running = false;
                    return;
                }
                item = items.pollFirst();
            }
            try {
                // The callback runs outside the lock, so other threads can submit meanwhile and
                // the callback may submit to this queue.
                callback.execute(item);
            } catch (Throwable t) {
                // Every throwable is caught so one failing item cannot end the drain with running
                // left true.
                LOG.error("Error handling queued item.", t);
            }
        }
    }
}
