package com.garvozo.ignition.drivers.siemens.requests;

import org.jspecify.annotations.NonNull;

/**
 * A request run by a {@link RequestExecutor}. It runs asynchronously: the request closes the
 * context it was given once it has finished, which frees the executor's slot for the next request.
 */
public interface AsyncRequest {

    /**
     * Starts the request; {@link AsyncExecutionContext#close()} must be called once it is done.
     */
    void execute(@NonNull AsyncExecutionContext context);

    /**
     * @return the queue the request is taken from.
     */
    @NonNull Priority getPriority();

    /**
     * Called instead of {@link #execute} when the request cannot run (the executor is not running,
     * or execute threw).
     */
    void fail(@NonNull Throwable exception);

    /**
     * What a running request knows of its run; closing it ends the run.
     */
    interface AsyncExecutionContext extends AutoCloseable {

        /**
         * The executor's context gives back its slot only on the first call; any later call does
         * nothing.
         */
        @Override
        void close();

        @NonNull RequestExecutor getRequestExecutor();

        /**
         * @return {@link System#nanoTime()} when the request was queued.
         */
        long getQueuedAtNanos();

        /**
         * @return {@link System#nanoTime()} when the request started running.
         */
        long getExecutedAtNanos();
    }

    /**
     * Critical requests run first; elevated ones (writes) and regular ones (reads) share the
     * executor in the ratio it was created with.
     */
    enum Priority {
        /**
         * The executor looks the queues up by these names, not by their declared order.
         */
        REGULAR,
        ELEVATED,
        CRITICAL
    }
}
