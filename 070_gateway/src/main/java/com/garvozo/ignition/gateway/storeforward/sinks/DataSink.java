package com.garvozo.ignition.gateway.storeforward.sinks;

import com.garvozo.ignition.gateway.storeforward.BatchWriter;
import com.garvozo.ignition.gateway.storeforward.DataConsumer;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.sinks.info.DataSinkInformation;

import java.util.Optional;

/**
 * A DataSink is responsible for accepting a type of {@code PersistentData}, from the broader Store and Forward
 * Service. <br/><br/>
 *
 * Sink implementations should be prepared for handling multiple internal paths for outgoing data, such as remote
 * gateways, datasources, and more; the responsibility for implementing unique behavior is therefore left to the
 * authors of {@link DataSink} implementations.
 *
 * @param <T> The type param for the {@code PersistentData} object that this {@code DataSink}
 *            provides storage features for.
 */

@SuppressWarnings("unused")
public interface DataSink<T extends PersistentData> extends DataConsumer<T> {
    default void startup() {
    }


    default void shutdown() {
    }

    /**
     * Returns true if this sink's storage key has the same engine id and sink id. False otherwise.
     */
    default boolean isEngineBound() {
        // Compares against the key from getInfo, so implementations must return non-null info with
        // a non-null key.
        StorageKey storageKey = getInfo().storageKey();
        return storageKey.engineId().equals(storageKey.sinkId());
    }

    DataSinkInformation getInfo();

    /**
     * Whether the sink is ready to receive data.
     *
     * @return a boolean indicating whether or not the consumer is accepting data.
     */
    boolean isAccepting();

    /**
     * Returns an instance of {@link PersistentFlavor} that identifies this sink.
     *
     * @return the  unique {@link PersistentFlavor} object that the consumer's data conforms to.
     */
    PersistentFlavor<T> getSupportedFlavor();

    /**
     * Returns a writer that queues data for this sink and stores it in batches.
     */
    BatchWriter<T> getWriter();

    /**
     * Creates a new sink of this type, overriding the instance's storageKey with the passed one. 
     * Returns an empty {@link Optional} by default.
     * @param storageKey     The {@link StorageKey} identifying the new sink instance
     */
    default Optional<DataSink<T>> withStorageKey(StorageKey storageKey, boolean matchPruning) {
        // The default sink cannot be copied under another key; callers must handle an empty
        // Optional.
        return Optional.empty();
    }
}
