/*
 * Keeps a snapshot of data refreshed in the background: startup queues an update on the executor,
 * the update calls doUpdate, stores the snapshot and schedules a task that queues the next update
 * once the snapshot's timeout has passed. Every mutable field is guarded by the instance lock, and
 * every transition installs a new state wrapper. Tasks keep the wrapper they were created under
 * and quit if it no longer matches, which is how shutdown and invalidate supersede pending work.
 * Readers get the snapshot data while it is fresh and otherwise wait on a shared CompletableFuture
 * that the next update completes.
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

import javax.annotation.concurrent.GuardedBy;

abstract class AbstractCache<S extends AbstractCache.Snapshot<T>, T> implements Cache<T> {

    /**
     * Null until the first successful update and again after invalidate; while null, get() waits
     * on completableFuture.
     */
    @GuardedBy("this")
    S snapshot;

    @GuardedBy("this")
    CacheState.Wrapper state = CacheState.NEW.toWrapper();

    @GuardedBy("this")
    private ScheduledFuture<?> scheduledFuture;

    @GuardedBy("this")
    private Future<?> future;

    /**
     * Completed by the next update to finish, with its data or its exception; replaced on each
     * schedule and set to null by shutdown.
     */
    @GuardedBy("this")
    private CompletableFuture<Collection<T>> completableFuture;

    /**
     * Runtime check of the GuardedBy rule, so a helper that changes state fails at once when
     * called without the lock.
     */
    @GuardedBy("this")
    private void checkLock() {
        if (!Thread.holdsLock(this)) {
            throw new IllegalStateException("current thread does not hold required lock");
        }
    }

    /**
     * Called on the executor without the lock held; a RuntimeException fails the pending future,
     * and a normal return becomes the new snapshot.
     */
    abstract S doUpdate();

    interface Snapshot<T> {

        long getTimestamp();

        Duration getTimeout();

        long now();

        default boolean isExpired() {
            long timestamp = getTimestamp();
            long timeoutNanos = getTimeout().toNanos();
            // Timestamp and now() must share the nanosecond clock; a 5 s timeout on timestamp
            // 1_000 expires once now() exceeds 5_000_001_000. Compared as elapsed time, so a long
            // timeout cannot overflow into a negative expiry.
            long now = now();
            return now - timestamp > timeoutNanos;
        }

        Collection<T> getData();

    }

    abstract ExecutorService getExecutorService();

    abstract ScheduledExecutorService getScheduledExecutorService();

    /**
     * Runs one refresh; it carries the QUEUED wrapper it was submitted under.
     */
    private class UpdateTask implements Runnable {

        private final CacheState.Wrapper state;

        private UpdateTask(CacheState.Wrapper state) {
            this.state = state;
        }

        @GuardedBy("AbstractCache.this")
        private void schedule() {
            // Needs the lock and a non-null snapshot, since the delay is its timeout; a 30 s
            // timeout queues the next update 30000 ms later.
            checkLock();
            AbstractCache.this.state = CacheState.SCHEDULED.toWrapper();
            AbstractCache<S, T>.SubmitUpdateTask submitUpdateTask = new SubmitUpdateTask(AbstractCache.this.state);
            long delayMillis = snapshot.getTimeout().toMillis();
            ScheduledExecutorService scheduledExecutorService = getScheduledExecutorService();
            scheduledFuture = scheduledExecutorService.schedule(submitUpdateTask, delayMillis, TimeUnit.MILLISECONDS);
            // run() has already captured the previous future, so completing that one later leaves
            // this new one pending for the next round.
            completableFuture = new CompletableFuture<>();
        }

        @Override
        public void run() {
            CacheState.Wrapper lastState;
            synchronized (AbstractCache.this) {
                // a different state instance means this task was superseded
                if (AbstractCache.this.state != this.state) {
                    return;
                }
                // Switching to UPDATING before releasing the lock means an invalidate or shutdown
                // during doUpdate installs another wrapper, and the result below is then dropped.
                lastState = AbstractCache.this.state = CacheState.UPDATING.toWrapper();
            }
            S newSnapshot;
            try {
                newSnapshot = AbstractCache.this.doUpdate();
            } catch (RuntimeException e) {
                CompletableFuture<Collection<T>> failedCompletableFuture;
                synchronized (AbstractCache.this) {
                    // Superseded while updating: the failure is dropped and the pending future is
                    // left to whatever replaced this task.
                    if (AbstractCache.this.state != lastState) {
                        return;
                    }
                    failedCompletableFuture = completableFuture;
                    // Without an earlier snapshot there is no timeout to wait for, so the failed
                    // future stays in place and get() reports the error until invalidate().
                    if (snapshot != null) {
                        schedule();
                    }
                }
                // Completed after leaving the lock, so callbacks attached to the future run
                // without the cache lock held.
                failedCompletableFuture.completeExceptionally(e);
                return;
            }
            CompletableFuture<Collection<T>> lastCompletableFuture;
            synchronized (AbstractCache.this) {
                // Same superseded check as the failure path; the new snapshot is discarded.
                if (AbstractCache.this.state != lastState) {
                    return;
                }
                snapshot = newSnapshot;
                lastCompletableFuture = completableFuture;
                schedule();
            }
            Collection<T> data = newSnapshot.getData();
            // Waiters of this round get the fresh data while readers of the next round already use
            // the future installed by schedule().
            lastCompletableFuture.complete(data);
        }

    }

    @GuardedBy("this")
    private void submitUpdate() {
        checkLock();
        // The new QUEUED wrapper turns any older queued or scheduled task into a no-op, even if
        // its cancel arrives too late.
        state = CacheState.QUEUED.toWrapper();
        AbstractCache<S, T>.UpdateTask updateTask = new UpdateTask(state);
        ExecutorService executorService = getExecutorService();
        future = executorService.submit(updateTask);
    }

    /**
     * Fired by the scheduler after the timeout; it only submits the update, so doUpdate runs on
     * the executor, not the scheduler thread.
     */
    private class SubmitUpdateTask implements Runnable {

        private final CacheState.Wrapper state;

        private SubmitUpdateTask(CacheState.Wrapper state) {
            this.state = state;
        }

        @Override
        public void run() {
            synchronized (AbstractCache.this) {
                if (AbstractCache.this.state != this.state) {
                    return;
                }
                submitUpdate();
            }
        }

    }

    @Override
    public synchronized void startup() {
        // Only from NEW, so a second startup or a restart after shutdown throws.
        state.check(CacheState.NEW);
        completableFuture = new CompletableFuture<>();
        submitUpdate();
    }

    @Override
    public void shutdown() {
        CacheState.Wrapper lastState;
        Future<?> lastFuture;
        ScheduledFuture<?> lastScheduledFuture;
        CompletableFuture<Collection<T>> lastCompletableFuture;
        synchronized (this) {
            // A cache that is still NEW or already stopping or stopped throws here.
            state.checkRunning();
            // The STOPPING wrapper makes any in-flight task discard its result; cancelling and
            // failing the waiters then happen outside the lock.
            lastState = state = CacheState.STOPPING.toWrapper();
            lastFuture = future;
            lastScheduledFuture = scheduledFuture;
            lastCompletableFuture = completableFuture;
            future = null;
            scheduledFuture = null;
            completableFuture = null;
        }
        if (lastFuture != null) {
            // Passing false leaves a running doUpdate uninterrupted; its result is dropped by the
            // state check.
            lastFuture.cancel(false);
        }
        if (lastScheduledFuture != null) {
            lastScheduledFuture.cancel(false);
        }
        if (lastCompletableFuture != null) {
            // Readers blocked in get() receive this wrapped in a CompletionException from join().
            lastCompletableFuture.completeExceptionally(new IllegalStateException(String.format("state='%s'", lastState.state)));
        }
        synchronized (this) {
            state = CacheState.STOPPED.toWrapper();
        }
    }

    @GuardedBy("this")
    private void cancelFuture() {
        checkLock();
        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }

    @GuardedBy("this")
    private void cancelScheduledFuture() {
        checkLock();
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }
    }

    @Override
    public synchronized CompletableFuture<Collection<T>> invalidate() {
        // Only work that has not started is cancelled; in UPDATING the running task is left alone
        // and its result is discarded because submitUpdate replaces the state.
        state.checkRunning();
        switch (state.state) {
            case SCHEDULED:
                cancelScheduledFuture();
                break;
            case QUEUED:
                cancelFuture();
                break;
            default:
                break;
        }
        // Clearing the snapshot makes get() wait for the new update instead of returning the old
        // data.
        snapshot = null;
        submitUpdate();
        // A finished future would give back old data or an old failure, such as a failed first
        // update; a pending one stays shared with existing waiters.
        if (completableFuture.isDone()) {
            completableFuture = new CompletableFuture<>();
        }
        return completableFuture;
    }

    @Override
    public Collection<T> get() {
        CompletableFuture<Collection<T>> lastCompletableFuture;
        synchronized (this) {
            state.checkRunning();
            // A snapshot with a 5 s timeout is returned directly for 5 s; after that readers wait
            // for the refresh.
            if (snapshot == null || snapshot.isExpired()) {
                lastCompletableFuture = completableFuture;
            } else {
                return snapshot.getData();
            }
        }
        // Joined outside the lock so the updating task can take it to complete the future; an
        // update failure comes out as a CompletionException.
        return lastCompletableFuture.join();
    }

}
