/*
 * Keeps a collection of values loaded by doUpdate and refreshes it in the background. startup
 * queues an UpdateTask on getExecutorService(). After each successful load, a SubmitUpdateTask is
 * scheduled for the snapshot's timeout, and it queues the next UpdateTask, so loads repeat in a
 * loop. Every task keeps the CacheState.Wrapper that was current when it was made and does nothing
 * once the state field holds a different Wrapper; this is how invalidate and shutdown make pending
 * or running work stale. Callers of get and invalidate wait on completableFuture, which the next
 * finished update completes.
 */
package com.garvozo.ignition.gateway.authentication;

import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

abstract class AbstractCache<S extends AbstractCache.Snapshot<T>, T> implements Cache<T> {
    /**
     * now() must use the same nanosecond clock as getTimestamp(). For example, with a 2 s timeout
     * (2_000_000_000 ns), a snapshot is expired once now - timestamp reaches 2_000_000_001.
     */
    interface Snapshot<T> {
        long getTimestamp();

        Duration getTimeout();

        long now();

        default boolean isExpired() {
            long timestamp = getTimestamp();
            long timeoutNanos;
            try {
                timeoutNanos = getTimeout().toNanos();
            } catch (ArithmeticException e) {
                // A Duration too large for long nanoseconds throws ArithmeticException, so it is
                // clamped and the snapshot in practice never expires.
                timeoutNanos = Long.MAX_VALUE;
            }
            // Compared as elapsed time, so a clamped timeout cannot overflow into a negative
            // expiry.
            long now = now();

            return now - timestamp > timeoutNanos;
        }

        Collection<T> getData();
    }

    /**
     * Null before the first successful update and after invalidate; read and written only while
     * holding this cache's monitor.
     */
    S snapshot;

    /**
     * Tasks compare this field by reference (!=), so any later assignment makes tasks created
     * earlier give up.
     */
    CacheState.Wrapper state = CacheState.NEW.toWrapper();

    private ScheduledFuture<?> scheduledFuture;
    private Future<?> future;

    /**
     * The future that get and invalidate callers wait on; the next update completes it, and it is
     * null after shutdown.
     */
    private CompletableFuture<Collection<T>> completableFuture;

    private class UpdateTask implements Runnable {
        private final CacheState.Wrapper state;

        private UpdateTask(CacheState.Wrapper state) {
            this.state = state;
        }

        @Override
        public void run() {
            final CacheState.Wrapper lastState;
            synchronized (AbstractCache.this) {
                if (AbstractCache.this.state != state) {
                    return;
                } else {
                    // The state moves to UPDATING under the lock, but doUpdate runs outside it, so
                    // get and invalidate are not blocked during a load.
                    lastState = AbstractCache.this.state = CacheState.UPDATING.toWrapper();
                }
            }
            final S newSnapshot;
            try {
                newSnapshot = doUpdate();
            } catch (RuntimeException e) {
                final CompletableFuture<Collection<T>> failedCompletableFuture;
                synchronized (AbstractCache.this) {
                    // A changed state means invalidate or shutdown ran during doUpdate, so this
                    // failure must not complete the newer future.
                    if (AbstractCache.this.state != lastState) {
                        return;
                    }
                    failedCompletableFuture = completableFuture;
                    // Without an earlier snapshot there is no timeout to wait for, so the failed
                    // future stays in place and get() reports the error until invalidate().
                    if (AbstractCache.this.snapshot != null) {
                        schedule();
                    }
                }
                // The future is completed outside the lock, so callbacks attached to it do not run
                // while holding the cache monitor.
                failedCompletableFuture.completeExceptionally(e);
                return;
            }
            final CompletableFuture<Collection<T>> lastCompletableFuture;
            synchronized (AbstractCache.this) {
                // If invalidate ran during doUpdate, this result is dropped; the update that
                // invalidate queued completes the same future instead.
                if (AbstractCache.this.state != lastState) {
                    return;
                } else {
                    AbstractCache.this.snapshot = newSnapshot;
                    // The future is captured before schedule() replaces it, so current waiters get
                    // this data and later callers wait for the next load.
                    lastCompletableFuture = completableFuture;
                    schedule();
                }
            }
            final Collection<T> data = newSnapshot.getData();
            lastCompletableFuture.complete(data);
        }

        /**
         * Must hold the lock and needs a non-null snapshot. A 5 minute timeout delays the next
         * submit by 300_000 ms.
         */
        private void schedule() {
            checkLock();
            AbstractCache.this.state = CacheState.SCHEDULED.toWrapper();
            final SubmitUpdateTask submitUpdateTask = new SubmitUpdateTask(AbstractCache.this.state);
            long delayMillis;
            try {
                delayMillis = AbstractCache.this.snapshot.getTimeout().toMillis();
            } catch (ArithmeticException e) {
                delayMillis = Long.MAX_VALUE;
            }
            final ScheduledExecutorService scheduledExecutorService = AbstractCache.this.getScheduledExecutorService();
            AbstractCache.this.scheduledFuture = scheduledExecutorService.schedule(submitUpdateTask, delayMillis, TimeUnit.MILLISECONDS);
            AbstractCache.this.completableFuture = new CompletableFuture<>();
        }
    }

    private class SubmitUpdateTask implements Runnable {
        private final CacheState.Wrapper state;

        private SubmitUpdateTask(CacheState.Wrapper state) {
            this.state = state;
        }

        @Override
        public void run() {
            synchronized (AbstractCache.this) {
                if (AbstractCache.this.state != state) {
                    return;
                } else {
                    // The task is re-checked under the lock before queueing, because invalidate or
                    // shutdown may have run while the delay was pending.
                    submitUpdate();
                }
            }
        }
    }

    abstract S doUpdate();

    abstract ExecutorService getExecutorService();

    abstract ScheduledExecutorService getScheduledExecutorService();

    private void checkLock() {
        if (!Thread.holdsLock(this)) {
            throw new IllegalStateException("current thread does not hold required lock");
        }
    }

    /**
     * Callers must hold the lock; the new QUEUED Wrapper makes every older task stale.
     */
    private void submitUpdate() {
        checkLock();
        this.state = CacheState.QUEUED.toWrapper();
        final UpdateTask updateTask = new UpdateTask(this.state);
        final ExecutorService executorService = getExecutorService();
        this.future = executorService.submit(updateTask);
    }

    @Override
    public synchronized void startup() {
        // Valid only from NEW; the future created next is completed by the first load.
        this.state.check(CacheState.NEW);
        this.completableFuture = new CompletableFuture<>();
        submitUpdate();
    }

    @Override
    public void shutdown() {
        final CacheState.Wrapper lastState;
        final Future<?> lastFuture;
        final ScheduledFuture<?> lastScheduledFuture;
        final CompletableFuture<Collection<T>> lastCompletableFuture;
        // State and futures are swapped out under the lock, and then cancelled outside it.
        // cancel(false) does not interrupt a running load, which drops its result once it sees the
        // state is no longer its own.
        synchronized (this) {
            state.checkRunning();
            lastState = this.state = CacheState.STOPPING.toWrapper();
            lastFuture = this.future;
            lastScheduledFuture = this.scheduledFuture;
            lastCompletableFuture = this.completableFuture;
            this.future = null;
            this.scheduledFuture = null;
            this.completableFuture = null;
        }
        if (lastFuture != null) {
            lastFuture.cancel(false);
        }
        if (lastScheduledFuture != null) {
            lastScheduledFuture.cancel(false);
        }
        if (lastCompletableFuture != null) {
            // Waiters get an IllegalStateException that names the stopping state, instead of
            // waiting forever.
            lastCompletableFuture.completeExceptionally(new IllegalStateException(String.format("state='%s'", lastState.state)));
        }
        synchronized (this) {
            this.state = CacheState.STOPPED.toWrapper();
        }
    }

    private void cancelFuture() {
        checkLock();

        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }

    private void cancelScheduledFuture() {
        checkLock();

        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }
    }

    @Override
    public synchronized CompletableFuture<Collection<T>> invalidate() {
        state.checkRunning();
        // Only a pending delay or a queued task is cancelled; a load already UPDATING keeps
        // running, but the new state makes its result be dropped.
        switch (state.state) {
            case SCHEDULED:
                cancelScheduledFuture();
                break;
            case QUEUED:
                cancelFuture();
                break;
        }
        snapshot = null;
        submitUpdate();
        // A pending future is kept so existing waiters receive the forced reload; it is replaced
        // only when already done, for example after a first load failed without a snapshot.
        if (completableFuture.isDone()) {
            completableFuture = new CompletableFuture<>();
        }
        return completableFuture;
    }

    @Override
    public Collection<T> get() {
        final CompletableFuture<Collection<T>> lastCompletableFuture;
        synchronized (this) {
            state.checkRunning();
            if (snapshot != null && !snapshot.isExpired()) {
                return snapshot.getData();
            } else {
                lastCompletableFuture = completableFuture;
            }
        }
        // join() blocks outside the lock; if the load fails, it throws CompletionException
        // wrapping the cause.
        return lastCompletableFuture.join();
    }
}
