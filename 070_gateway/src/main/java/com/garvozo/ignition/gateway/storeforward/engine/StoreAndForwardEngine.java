package com.garvozo.ignition.gateway.storeforward.engine;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.storeforward.SinkLifecycleEvent;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.data.PersistentDataBundle;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.quarantine.QuarantineInterface;
import com.garvozo.ignition.gateway.storeforward.resource.StoreAndForwardEngineSettings;
import com.garvozo.ignition.gateway.storeforward.sinks.DataSink;

/**
 * A {@link StoreAndForwardEngine} is responsible for handling {@link DataSink}s and storing the {@link PersistentData}
 * objects in a local store while and if a data transmission has failed.
 *
 * @see DataSink
 * @see PersistentData
 */
public interface StoreAndForwardEngine extends QuarantineInterface<PersistentDataBundle<PersistentData>> {

    /**
     * Call to startup the {@code StoreAndForwardEngine}. This should be done before using the engine,
     * preferably as soon as possible. {@link #isAccepting()} will still be {@code false} until the engine is
     * fully started up.
     */
    void startup();

    /**
     * Shutdown the engine. It will not be capable of using storage, and cannot be re-used if shutdown is performed.
     */
    void shutdown();

    /**
     * Reconfigure the {@link StoreAndForwardEngine} to use the provided settings. This is mostly to set variables in
     * the engine, but should not be used to wholesale replace / overwrite the local store of data.
     *
     * @param config the configuration settings the engine needs to be aware of
     */
    default void configure(final StoreAndForwardEngineSettings config) {
    }

    /**
     * All {@link DataSink}s must be registered, so the engine can push successful data.
     *
     * @param sink The sink being registered
     * @param <T>  The specific {@link PersistentData} subclass being managed.
     */
    <T extends PersistentData> void registerDataSink(DataSink<T> sink);

    /**
     * Unregister a particular {@link DataSink}, most likely because the Gateway is being stopped or a Sink is no
     * longer accepting data. This will ensure the data storage timers for this sink are cancelled, and the resources
     * for the engine can be cleaned up.
     *
     * @param sink The sink being unregistered
     * @param <T>  The specific {@link PersistentData} subclass being unregistered
     */
    <T extends PersistentData> void unregisterDataSink(DataSink<T> sink);

    /**
     * Unregister a particular {@link PersistentFlavor}, so that way routes in the {@link StoreAndForwardEngine}
     * are removed.
     * This should only be called when deleting a {@link DataSink}.
     *
     * @param flavor the storage flavor whose route is being removed
     * @param <T>    The specific {@link PersistentData} subclass being unregistered
     */
    <T extends PersistentData> void unregisterDataSink(PersistentFlavor<T> flavor);

    /**
     * Used to store data to a local source while transmission is down. Calling this method will only work and
     * write data to the local source if the {@link StoreAndForwardEngine} is capable of capturing that data.
     *
     * @param data the {@link PersistentDataBundle} containing items that need to be recorded
     * @param <T>  specific type of PersistentData within the bundle
     */
    <T extends PersistentData> void storeData(PersistentDataBundle<T> data) throws DataStorageException;

    /**
     * Retrieve the manifest for the engine. The manifest is mostly used to track what storage is associated with the
     * engine, and is a good way to verify what the engine will be parsing and reading when it comes time to start
     * an active transmission.
     *
     * @return an object containing the engine's manifest
     */
    EngineManifest getEngineManifest();

    /**
     * Gets basic information about the engine. This is useful for presenting to other processes, especially the
     * other engine interface related items
     *
     * @return a {@link EngineInformation} object containing critical information regarding the engine.
     */
    EngineInformation getEngineInformation();

    /**
     * Check if the engine is operation and accepting data. If an engine is up and going, then this will be {@code
     * true} at which point users / consumers of the engine can start to read their {@link PersistentDataBundle}
     * objects.
     * <br>
     * Generally, the idea behind the {@code isAccepting} flag is so that way processes that are trying to
     * "push" messages are aware of the current state of the engine, since writing to storage can be
     * disabled in various conditions (like low disk space).
     *
     * @return whether the engine is operational or not. If an engine wasn't started in any way, should still be false.
     */
    boolean isAccepting();

    /**
     * Determines whether the provided flavor can be successfully deserialized from what is stored in Local Storage.
     * Implementations should include as much data as is necessary to prove deserialization is successful. Exactly
     * how they go about that depends on the exact engine.
     *
     * @param flavor the flavor to validate
     * @param <F>    the PersistentData class type for the flavor
     *
     * @return an appropriate {@link QualityCode} value to indicate level of success with this flavor.
     */
    default <F extends PersistentData> QualityCode validateFlavor(PersistentFlavor<F> flavor) {
        // No validation of flavor by default
        return QualityCode.Uncertain;
    }

    /**
     * Handles lifecycle events for sinks, allowing the engine to respond to sink state changes
     * such as VALIDATING, RENAME_FLUSH_COMPLETE, RENAME_COMPLETE, VALIDATION_COMPLETE or FAILED events.
     * <p>
     * Most implementations will ignore this method as these events only occur between
     * sink-level actions and the engine resources associated.
     * </p>
     *
     * @param event the lifecycle event to handle
     */
    default void handleSinkLifecycleEvent(SinkLifecycleEvent event) {
        // No-op by default
    }
}
