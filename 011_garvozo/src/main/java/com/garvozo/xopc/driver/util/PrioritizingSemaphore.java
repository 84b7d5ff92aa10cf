package com.garvozo.xopc.driver.util;

import java.util.ArrayDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <h3>Prioritizing version of Semaphore.</h3>
 * Instead of FIFO ordering of the permit waits, this one implements priority vs. normal waiters.
 * Each time a permit is available, either the oldest priority waiter or normal waiter is first in order,
 * based on the configured priorityRatio.
 *
 */
public class PrioritizingSemaphore {

    public interface Permit {
        void release();
    }

    /**
     * One shared Permit instance is handed to every holder, so each release() returns one permit
     * no matter who calls it, and calling it twice releases twice.
     */
    private final Permit permit = this::release;

    private final ArrayDeque<CompletableFuture<Permit>> waitQueue;
    private final ArrayDeque<CompletableFuture<Permit>> priorityWaitQueue;

    private AtomicInteger consecutivePriorityPolls;
    private AtomicInteger availablePermits;

    private final Executor executor;
    private final int priorityRatio;

    /**
     * Constructor.
     * @param executor the Executor used for firing the CompletableFuture.
     * @param initialPermits the number of initial permits available.
     * @param priorityRatio the number of times the priority queue should be chosen before the normal queue.
     */
    public PrioritizingSemaphore(Executor executor, int initialPermits, int priorityRatio) {

        waitQueue = new ArrayDeque<>();
        priorityWaitQueue = new ArrayDeque<>();
        consecutivePriorityPolls = new AtomicInteger(0);

        this.executor = executor;
        this.priorityRatio = priorityRatio;
        availablePermits = new AtomicInteger(initialPermits);
    }

    /**
     * Acquire a permit.
     */
    public CompletableFuture<Permit> acquire() {
        return acquire(false);
    }

    /**
     * Acquire a permit.  If the queue is backed up, give it priority over normal requests.
     */
    public CompletableFuture<Permit> priorityAcquire() {
        return acquire(true);
    }

    /**
     * A priority request goes to the normal queue when priorityRatio is 0 or less, which turns off
     * prioritizing.
     */
    private CompletableFuture<Permit> acquire(boolean isPriority) {

        CompletableFuture<Permit> f = new CompletableFuture<>();

        boolean permitAvailable = false;

        // The count check and the enqueue happen together under this lock, so a concurrent release
        // cannot miss a waiter that has just been queued.
        synchronized (this) {
            if (availablePermits.get() > 0) {
                availablePermits.decrementAndGet();
                permitAvailable = true;
            } else {
                if (isPriority && priorityRatio > 0) {
                    priorityWaitQueue.addLast(f);
                } else {
                    waitQueue.addLast(f);
                }
            }
        }

        // Completed outside the lock so that callbacks running on the caller's thread never hold
        // the semaphore's monitor.
        if (permitAvailable)
            f.complete(permit);

        return f;
    }

    private void release() {

        CompletableFuture<Permit> next = null;

        // With a priorityRatio of 3 and both queues busy, the poll order is three priority
        // waiters, then one normal waiter, then the count resets.
        synchronized (this) {

            // get priority waiter if one exists and the next poll order is favorable
            if (priorityRatio > 0 && !priorityWaitQueue.isEmpty() && consecutivePriorityPolls.get() < priorityRatio) {
                consecutivePriorityPolls.incrementAndGet();
                next = priorityWaitQueue.poll();
            } else {
                consecutivePriorityPolls.set(0);
                if (!waitQueue.isEmpty()) {
                    next = waitQueue.poll();
                } else if (!priorityWaitQueue.isEmpty()) {
                    // no normal waiters, so the priority waiter gets the permit anyway
                    next = priorityWaitQueue.poll();
                } else {
                    // A permit goes back to the count only when no one is waiting; otherwise it
                    // passes straight to the next waiter.
                    availablePermits.incrementAndGet();
                }
            }
        }

        if (next != null) {
            CompletableFuture<Permit> n = next;
            // Completing on the executor keeps the waiter's continuation off the thread that is
            // releasing.
            executor.execute(() -> n.complete(permit));
        }
    }
}
