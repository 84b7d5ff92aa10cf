package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.functional.FragileRunnable;
import com.garvozo.ignition.common.functional.FragileSupplier;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An execution queue stores a collection of runnables in the order they were submitted and executes them
 * sequentially.
 *
 */
public class ExecutionQueue {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final Object queueLock = new Object();

    private final LinkedList<Runnable> queue = new LinkedList<>();
    private final ThreadLocal<Boolean> inQueue = ThreadLocal.withInitial(() -> false);

    private volatile boolean pollSubmitted = false;
    private volatile boolean paused = false;
    private final java.util.concurrent.Executor service;
    private final Function<Runnable, Runnable> taskWrapper;

    /**
     * Creates an execution queue that uses the given executor to execute tasks.
     *
     * @param service the executor used to execute tasks.
     */
    public ExecutionQueue(java.util.concurrent.Executor service) {
        this(service, Function.identity());
    }

    /**
     * Creates an execution queue that uses the given executor to execute tasks while applying the given
     * task wrapper function. This allows invocation of the task body to be surrounded by code that runs in all task
     * bodies.
     *
     * @param service     the executor used to execute tasks.
     * @param taskWrapper function used to wrap task's runnable bodies.
     */
    public ExecutionQueue(java.util.concurrent.Executor service,
                          Function<Runnable, Runnable> taskWrapper) {
        this.service = service;
        this.taskWrapper = taskWrapper;
    }

    /**
     * Submits a runnable to the execution queue, to be run after all of the tasks ahead of it have run.
     *
     * @param runnable the runnable to execute.
     */
    public void submit(Runnable runnable) {
        synchronized (queueLock) {
            queue.add(taskWrapper.apply(runnable));
            maybeSubmitPoll();
        }
    }

    /**
     * Submits a collection of runnables to the execution queue, to be run after all of the tasks ahead of it have run.
     *
     * @param runnables the runnables to execute.
     */
    public void submit(Runnable... runnables) {
        synchronized (queueLock) {
            // All tasks are added under one lock hold, so they stay contiguous and in the given
            // order relative to other submitters.
            queue.addAll(Arrays.stream(runnables)
                .map(taskWrapper)
                .toList());
            maybeSubmitPoll();
        }
    }

    /**
     * Submits a runnable to the execution queue, to be run ahead of all of the other tasks.
     *
     * @param runnable the runnable to execute.
     */
    public void submitToHead(Runnable runnable) {
        synchronized (queueLock) {
            // Jumps ahead of queued tasks but not ahead of one already running.
            queue.addFirst(taskWrapper.apply(runnable));
            maybeSubmitPoll();
        }
    }

    public void submitOrRun(@NonNull Runnable runnable) {
        // When already on the queue's thread, runs inline (still wrapped) rather than enqueueing,
        // which would otherwise run only after the current task and deadlock any caller waiting on
        // the result.
        if (isInQueue()) {
            taskWrapper.apply(runnable).run();
        } else {
            submit(runnable);
        }
    }

    public <E extends Throwable> @NonNull CompletableFuture<Void> runOrSubmit(FragileRunnable<E> fragileRunnable) {
        Objects.requireNonNull(fragileRunnable);
        FragileRunnableFuture<E> fragileRunnableFuture = new FragileRunnableFuture<>(fragileRunnable);
        submitOrRun(fragileRunnableFuture);
        return fragileRunnableFuture;
    }

    public <T, E extends Throwable> @NonNull CompletableFuture<T> runOrSubmit(FragileSupplier<T, E> fragileSupplier) {
        Objects.requireNonNull(fragileSupplier);
        FragileSupplierFuture<T, E> fragileSupplierFuture = new FragileSupplierFuture<>(fragileSupplier);
        submitOrRun(fragileSupplierFuture);
        return fragileSupplierFuture;
    }

    /**
     * A future that is also a Runnable: running it evaluates the body and completes the future
     * with the value or with whatever was thrown, so failures reach the caller instead of the
     * queue's log.
     */
    private abstract static class FragileCompletableFuture<T, E extends Throwable> extends CompletableFuture<T> implements Runnable {
        abstract @Nullable T getValue() throws E;

        @Override
        public void run() {
            try {
                T value = getValue();
                complete(value);
            } catch (Throwable t) {
                completeExceptionally(t);
            }
        }
    }

    private static class FragileSupplierFuture<T, E extends Throwable> extends FragileCompletableFuture<T, E> {

        private final FragileSupplier<T, E> delegate;

        private FragileSupplierFuture(@NonNull FragileSupplier<T, E> delegate) {
            this.delegate = delegate;
        }

        @Override
        @Nullable T getValue() throws E {
            return delegate.get();
        }
    }

    private static class FragileRunnableFuture<E extends Throwable> extends FragileCompletableFuture<Void, E> {

        private final FragileRunnable<E> delegate;

        private FragileRunnableFuture(@NonNull FragileRunnable<E> delegate) {
            this.delegate = delegate;
        }

        @Override
        @Nullable Void getValue() throws E {
            delegate.run();
            return null;
        }
    }

    /**
     * Pauses execution of the queue.
     */
    public void pause() {
        // Pausing does not stop a running task; the chain stops after it, at the check below.
        synchronized (queueLock) {
            paused = true;
        }
    }

    /**
     * Resumes execution from a paused state.
     */
    public void resume() {
        synchronized (queueLock) {
            // Restarts the poll chain if tasks arrived while paused.
            paused = false;
            maybeSubmitPoll();
        }
    }

    /**
     * @return the number of tasks in the queue.
     */
    public int getSize() {
        synchronized (queueLock) {
            return queue.size();
        }
    }

    /**
     * @return true if the current thread is executing from within this queue.
     */
    public boolean isInQueue() {
        return inQueue.get();
    }

    /**
     * Throws an IllegalStateException if the current thread is not in this queue.
     * Useful for debugging.
     */
    public void requireInQueue() {
        requireInQueue("Must be executed in execution queue.");
    }

    /**
     * Throws an IllegalStateException with the given message if the current thread is not in this queue.
     * Useful for debugging.
     * @param message the message of the IllegalStateException
     */
    public void requireInQueue(String message) {
        if (!inQueue.get()) {
            throw new IllegalStateException(message);
        }
    }

    private void maybeSubmitPoll() {
        synchronized (queueLock) {
            // At most one PollAndExecute is outstanding at a time, which is what keeps tasks
            // strictly sequential even on a multi-threaded executor. Not submitting while paused
            // or empty means no poll runs with nothing to take.
            if (!pollSubmitted && !paused && !queue.isEmpty()) {
                pollSubmitted = true;
                service.execute(new PollAndExecute());
            }
        }
    }

    /**
     * Idle means nothing is queued and no poll is outstanding, so a task that is currently running
     * counts as not idle.
     */
    public boolean isIdle() {
        synchronized (queueLock) {
            return queue.isEmpty() && !pollSubmitted;
        }
    }

    /**
     * Removes pending tasks only; a task already taken by a poll still runs. Returns false if
     * there was nothing to remove.
     */
    public boolean truncate() {
        synchronized (queueLock) {
            if (!queue.isEmpty()) {
                queue.clear();
                return true;
            } else {
                return false;
            }
        }
    }

    private class PollAndExecute implements Runnable {

        public void run() {
            Runnable runnable;
            // The task is taken under the lock but run outside it, so a running task can call
            // submit without blocking and long tasks never hold queueLock.
            synchronized (queueLock) {
                runnable = queue.poll();
            }
            try {
                // Marks this thread as inside the queue so submitOrRun runs nested work inline
                // instead of queueing it behind the task that is waiting on it.
                inQueue.set(true);
                runnable.run();
            } catch (Throwable throwable) {
                log.warn("Uncaught Throwable during execution.", throwable);
            } finally {
                inQueue.set(false);
            }
            // The next poll is chained only after the current task finishes, so two tasks never
            // overlap. Clearing pollSubmitted here, under the lock, lets the next submit or resume
            // start a fresh chain.
            synchronized (queueLock) {
                if (queue.isEmpty() || paused) {
                    pollSubmitted = false;
                } else {
                    service.execute(new PollAndExecute());
                }
            }
        }
    }
}
