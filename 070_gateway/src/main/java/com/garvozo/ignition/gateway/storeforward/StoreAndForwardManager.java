package com.garvozo.ignition.gateway.storeforward;

import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.data.PersistentDataBundle;
import com.garvozo.ignition.gateway.storeforward.engine.EngineInformation;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.quarantine.QuarantineInterface;
import com.garvozo.ignition.gateway.storeforward.sinks.DataSink;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Client code for the Ignition Store and Forward system to dock sinks and push data.
 *
 */
public interface StoreAndForwardManager {
    /**
     * Registers a sink to the routing table as running. A Store is automatically created for this combo, and can be immediately
     * be used to store and forward data.
     * Note that a specific sink implementation may only support certain types of incoming data based on its declaration of
     * {@link DataSink#getSupportedFlavor()}.
     * @param sink sink to be registered to handle data. The sink should not be running. It gets registered as running.
     * @param <T> the type of the {@link DataSink} and its source data, which implements {@link PersistentData}
     */
    default <T extends PersistentData> void registerSink(DataSink<T> sink) {
        // A sink registered this way is marked running at once and starts processing.
        registerSink(sink, true);
    }

    /**
     * Registers a sink to the routing table. A Store is automatically created for this combo, and can be immediately
     * be used to store and forward data.
     * Note that a specific sink implementation may only support certain types of incoming data based on its declaration of
     * {@link DataSink#getSupportedFlavor()}.
     * @param sink sink to be registered to handle data
     * @param shouldRun if true, the sink will be marked as running. If false, the sink will not be marked as running
     *                  and won't be processing data.
     * @param <T> the type of the {@link DataSink} and its source data, which implements {@link PersistentData}
     */
    <T extends PersistentData> void registerSink(DataSink<T> sink, boolean shouldRun);

    /**
     * Unregisters a sink to the routing table. This should be done only from the Gateway side.
     * @param sink to be unregistered
     * @param <T> the type of the {@link DataSink} and its source data, which implements {@link PersistentData}
     */
    <T extends PersistentData> void unregisterSink(DataSink<T> sink);

    /**
     * Performs actions related to the lifecycle of a sink based on the provided {@link SinkLifecycleEvent}.
     *
     * @param event The event containing information about the sink lifecycle change, such as a rename operation.
     */
    void handleSinkLifecycleEvent(SinkLifecycleEvent event);

    /**
     * Unregisters a sink to the routing table whose class isn't on the classpath. Mostly used to clean up for a module uninstall.
     *
     * @param storageKey the unique identifier for the sink to be unregistered
     * @param flavor     the flavor of persistent data that the sink handles
     * @param <T>        the type of the {@link DataSink} and its source data, which implements {@link PersistentData}
     */
    <T extends PersistentData> void unregisterSink(StorageKey storageKey, PersistentFlavor<T> flavor);

    /**
     * Registers a data flavor with S&F as being able to supply data types.  Note that simply registering the flavor
     * does not allow data to get stored to S&F, but only this type of data can be used with S&F.
     * @param flavor data flavor that is accepted by S&F
     * @param <T> type of data
     */
    <T extends PersistentData> void registerDataFlavor(PersistentFlavor<T> flavor);

    /**
     * Unregisters a data flavor.
     * @param flavor data flavor to unregister
     * @param <T> type of data
     */
    <T extends PersistentData> void unregisterDataFlavor(PersistentFlavor<T> flavor);

    /**
     * Look up a flavor by signature.
     *
     * @param signature the signature of the flavor to retrieve
     * @return an optional containing the flavor if found, otherwise an empty optional
     */
    Optional<PersistentFlavor<?>> lookupFlavor(String signature);

    /**
     * Store and forward a single datum, wrapped in a {@link PersistentDataBundle}.
     * @param storageKey the specific store/sink combo to store data to.
     * @param data persistent data to store to the system
     * @param <T> any implementation of {@link PersistentData}
     */
    default <T extends PersistentData> void storeData(StorageKey storageKey, T data) throws Exception {
        // A null datum makes the varargs List.of throw before the bundle is built.
        storeData(PersistentDataBundle.of(storageKey, data));
    }

    /**
     * Store and forward a list of data, wrapped in a {@link PersistentDataBundle}.
     * The store-sink combination must support the data flavor, or it will be rejected.
     * @param storageKey the specific store/sink combo to store data to.
     * @param data list of any implementations of {@link PersistentData}, which must all be of the same data flavor
     * @param <T> any implementation of {@link PersistentData}
     */
    default <T extends PersistentData> void storeData(StorageKey storageKey, List<T> data) throws Exception {
        // A null or empty list fails inside the bundle constructor, so no partial store happens.
        storeData(PersistentDataBundle.ofList(storageKey, data));
    }

    /**
     * Stores a bundle of data that may represent one <em>or</em> more datum.
     *
     * @param bundle the data to store and forward
     * @param <T>    data type
     * @throws Exception if a transaction error occurs
     * @throws IllegalArgumentException if the {@link PersistentDataBundle#storageKey},
     * {@link PersistentDataBundle#getFlavor()}, and registered sink aren't all consistent
     */
    <T extends PersistentData> void storeData(PersistentDataBundle<T> bundle) throws Exception;

    /**
     * Gets a list of all of the engines that think they can handle {@param flavor}.
     *
     * @param flavor to target
     * @param <T> any implementation of {@link PersistentData}
     * @return a sorted, consistent list of all of the engine ids for running engines that can handle the data flavor.
     */
    <T extends PersistentData> List<String> getSupportedEngines(@Nullable PersistentFlavor<T> flavor);

    /**
     * Get engine information with default refresh behavior (forceRefresh = true).
     *
     * @param engineId engine id of the engine to get information for
     * @return optional with engine information. Is empty if there is no engine available for the engineId.
     */
    default Optional<EngineInformation> getEngineInformation(String engineId) {
        // The default forces a refresh, so each call asks the engine for fresh information instead
        // of using the cache.
        return getEngineInformation(engineId, true);
    }

    /**
     * Get engine information.
     *
     * @param engineId engine id of the engine to get information for
     * @param forceRefresh if true, this method will ask the engine for an up-to-date copy of the information instead of
     * using a cached version
     * @return optional with engine information. Is empty if there is no engine available for the engineId.
     */
    Optional<EngineInformation> getEngineInformation(String engineId, boolean forceRefresh);

    /**
     * Gets the direct interface as a {@link QuarantineInterface} to the quarantine backend for this sink.
     *
     * @param sinkId id of the sink to get direct quarantine interface to
     * @return an optional with the interface for the provided sinkId, or empty if there is no quarantine for the sink
     */
    Optional<QuarantineInterface<?>> getQuarantineInterface(String sinkId);
}
