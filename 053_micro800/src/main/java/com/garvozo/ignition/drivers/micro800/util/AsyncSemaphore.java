package com.garvozo.ignition.drivers.micro800.util;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

/**
 * A semaphore whose acquire does not block: it returns a future completed with a Permit once one
 * is free. Waiters are served in the order they asked; releasing a Permit hands it to the next
 * waiter, if any.
 */
public class AsyncSemaphore {

    private final Queue<CompletableFuture<Permit>> waiters = new ArrayDeque<>();

    private int available;

    public AsyncSemaphore(int permits) {
        if (permits < 1) {
            throw new IllegalArgumentException("permits must be at least 1: " + permits);
        }
        this.available = permits;
    }

    public CompletableFuture<Permit> acquire() {
        CompletableFuture<Permit> future = new CompletableFuture<>();

        boolean granted;
        // The grant-or-queue choice is made under the lock. The future is completed outside it, so
        // callbacks run without holding the lock.
        synchronized (this) {
            granted = available > 0;
            if (granted) {
                available--;
            } else {
                waiters.add(future);
            }
        }

        if (granted) {
            future.complete(new Permit());
        }

        return future;
    }

    private void releasePermit() {
        CompletableFuture<Permit> next;
        synchronized (this) {
            // A freed permit goes straight to the oldest waiter and available is not raised. A
            // later acquire therefore cannot take it ahead of a queued waiter.
            next = waiters.poll();
            if (next == null) {
                available++;
            }
        }

        if (next != null) {
            next.complete(new Permit());
        }
    }

    /**
     * One acquired permit; release it once. Further calls to release do nothing.
     */
    public final class Permit {

        private boolean released = false;

        private Permit() {
        }

        public void release() {
            // The flag is checked and set under this Permit's lock, so a second release never
            // frees an extra permit.
            synchronized (this) {
                if (released) return;
                released = true;
            }
            releasePermit();
        }
    }
}
