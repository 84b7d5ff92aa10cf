package com.garvozo.ignition.gateway.storeforward;

import com.garvozo.ignition.gateway.storeforward.data.PersistentData;

import java.util.List;

/**
 * API to allow for efficient writing of data to a {@link StoreAndForwardManager}
 *
 */
public interface BatchWriter<T extends PersistentData> extends AutoCloseable {
    /**
     * Queue bundled data to be stored into S&F. If queuing the data results in the batch being full, the data will be flushed
     * asynchronously.
     *
     * @param data the data to queue.
     * @throws IllegalStateException if operation is attempted after {@link #close()}.
     * @return {@code true} if the data was accepted for writing, {@code false} if not.
     * If the system is no longer running, the queue is full, or the data is empty, the data will NOT be accepted.
     */
    default boolean queueData(T data) throws Exception {
        // List.of rejects a null element with a NullPointerException, so a null datum never
        // reaches the list overload as an empty or null entry.
        return queueData(List.of(data));
    }

    /**
     * Queue data to be stored into S&F. If queuing the data results in the batch being full, the data will be flushed
     * asynchronously.
     *
     * @param data the data to queue.
     * @throws IllegalStateException if {@link #flush()} or {@link #close()} have been called.
     * @return {@code true} if the data was accepted for writing, {@code false} if not.
     * If the system is no longer running, the queue is full, or the data is empty, the data will NOT be accepted.
     */
    boolean queueData(List<T> data) throws Exception;

    /**
     * Asynchronously flushes any current outstanding data to S&F.
     */
    void flush() throws Exception;

    /**
     * Adjusts the maximum number of entries to batch before flushing. New batch size will be applied when bundles are <em>queued</em>.
     *
     * @param batchSize the new maximum number of entries per batch
     * @throws IllegalArgumentException if the batch size is not positive
     */
    void setBatchSize(int batchSize);
}
