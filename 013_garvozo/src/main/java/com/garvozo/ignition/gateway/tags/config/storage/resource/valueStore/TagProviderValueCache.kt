package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore

import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStore.StoredValue
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the stored values of each tag provider in memory, keyed by lowercased provider name and
 * lowercased partial path, the way the value stores key their rows.
 *
 * Every provider gets a [TagValueSynchronizer] from the factory when it is initialized with
 * synchronization: local updates and deletes are handed to it, and the states it receives from the
 * peer go through the [SyncListener] given at [startup], which decides when they are applied here.
 * Values changed by the peer are reported to the [ValueChangeListener] registered for their path.
 */
class TagProviderValueCache(
    private val logger: LoggerEx,
    private val synchronizerFactory: TagValueSynchronizer.Factory,
) {

    /**
     * Told of a value that the peer changed. A null value means the value was deleted with
     * clearValue set.
     */
    fun interface ValueChangeListener {
        fun onValueChanged(qualifiedValue: QualifiedValue?)
    }

    /**
     * The owning store's part of a synchronization: it supplies the values for a full pull and
     * persists incoming states, then calls the given function to apply them to the cache.
     */
    interface SyncListener {
        fun getAllValues(providerName: String): List<StoredValue>

        fun onFullSync(
            providerName: String,
            fullState: TagValueSynchronizer.FullState,
            applyFullSync: () -> Unit,
        )

        fun onPartialSync(
            partialState: TagValueSynchronizer.PartialState,
            applyPartialSync: () -> Unit,
        )
    }

    /**
     * The values are keyed by lowercased partial path. The marked set holds the keys of values
     * that tags read with marking since this entry was created or last shut down.
     */
    private class ProviderValues(
        val name: String,
        val synchronizer: TagValueSynchronizer,
    ) {
        val values: MutableMap<String, StoredValue> = ConcurrentHashMap()
        val marked: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    /**
     * Keyed by lowercased provider name.
     */
    private val providers = ConcurrentHashMap<String, ProviderValues>()
    /**
     * Keyed by lowercased (provider, partial path). There is one listener per path, and adding a
     * listener replaces the previous one.
     */
    private val listeners = ConcurrentHashMap<Pair<String, String>, ValueChangeListener>()

    /**
     * Read from synchronizer threads. While it is null, incoming states are applied to the cache
     * directly.
     */
    @Volatile
    private var syncListener: SyncListener? = null

    /**
     * Starts the synchronizers of providers that are already initialized. Providers initialized
     * later are started by initializeProvider.
     */
    fun startup(listener: SyncListener) {
        syncListener = listener
        providers.values.forEach { startSynchronizer(it) }
    }

    fun shutdown() {
        // The listener is cleared before the synchronizers stop, so late states are applied
        // directly.
        syncListener = null
        providers.values.forEach { stopSynchronizer(it) }
    }

    fun addListener(path: TagPath, listener: ValueChangeListener) {
        listeners[key(path)] = listener
    }

    fun removeListener(path: TagPath) {
        listeners.remove(key(path))
    }

    /**
     * Seeds the cache of a provider with the given values, replacing whatever was held for that
     * name.
     */
    fun initializeProvider(providerName: String, values: List<StoredValue>, synchronize: Boolean) {
        val name = providerName.lowercase()
        // Without synchronization the provider gets the NO_OP synchronizer, so later calls on it
        // need no null checks.
        val synchronizer = if (synchronize) {
            synchronizerFactory.createProvider(providerName)
        } else {
            TagValueSynchronizer.NO_OP
        }
        // A new entry also starts with an empty marked set.
        val provider = ProviderValues(name, synchronizer)
        values.forEach { provider.values[it.pathPartial.lowercase()] = it }

        // The entry is put into the map before its synchronizer starts, so incoming states can
        // find it. A replaced entry's synchronizer is stopped.
        providers.put(name, provider)?.let { stopSynchronizer(it) }
        if (syncListener != null) {
            startSynchronizer(provider)
        }
        logger.debugf("Initialized value cache of provider '%s' with %d values.", providerName, values.size)
    }

    /**
     * Called once the provider's tags are running. Every value that no tag has read with marking
     * since the provider was initialized belongs to no tag any more: those values are returned so
     * that the store can drop them.
     */
    fun providerStarted(providerName: String): List<TagPath> {
        // An unknown provider yields nothing. Example: values a, b and c, with only b read with
        // marking, returns the paths of a and c.
        val provider = providers[providerName.lowercase()] ?: return emptyList()
        return provider.values
            .filterKeys { it !in provider.marked }
            .values
            .map { it.tagPath }
    }

    /**
     * The provider stopped; its values stay cached, but which of them are in use is tracked anew
     * when it starts again.
     */
    fun providerShutdown(providerName: String) {
        providers[providerName.lowercase()]?.marked?.clear()
    }

    fun deleteProvider(providerName: String) {
        providers.remove(providerName.lowercase())?.let { stopSynchronizer(it) }
    }

    /**
     * Removes every provider that is not named in the given set.
     */
    fun deleteProviders(validProviders: Set<String>) {
        // Names are compared lowercased, like the map keys.
        val valid = validProviders.map { it.lowercase() }.toSet()
        // The keys to drop are collected into a list first, then removed one by one.
        providers.keys.filterNot { it in valid }.forEach { deleteProvider(it) }
    }

    fun providers(): Set<String> = providers.keys.toSet()

    fun providerValues(providerName: String): List<StoredValue> =
        providers[providerName.lowercase()]?.values?.values?.toList() ?: emptyList()

    fun valueCount(): Int = providers.values.sumOf { it.values.size }

    /**
     * A marked read records that a tag uses this value, so it is kept when the provider starts.
     */
    fun getValue(path: TagPath, marked: Boolean): StoredValue? {
        // For an unknown provider the path is not marked and null is returned.
        val provider = providers[path.source.lowercase()] ?: return null
        val pathKey = path.toStringPartial().lowercase()
        if (marked) {
            provider.marked.add(pathKey)
        }
        return provider.values[pathKey]
    }

    /**
     * Stores values written locally and hands them to the provider's synchronizer.
     */
    fun updateValues(providerName: String, values: List<StoredValue>) {
        // Values for an unknown provider are neither cached nor synchronized.
        val provider = providers[providerName.lowercase()] ?: return
        values.forEach { provider.values[it.pathPartial.lowercase()] = it }
        // The cache is updated before the synchronizer is told, so a local read already sees the
        // value.
        provider.synchronizer.storedValues(values)
    }

    /**
     * Removes values deleted locally and hands the deletes to the provider's synchronizer.
     */
    fun deleteValues(providerName: String, deletes: List<TagValueSynchronizer.ValueDelete>) {
        val provider = providers[providerName.lowercase()] ?: return
        deletes.forEach { provider.values.remove(it.path.toStringPartial().lowercase()) }
        provider.synchronizer.deletedValues(deletes)
    }

    private fun startSynchronizer(provider: ProviderValues) {
        // Failures are logged, not thrown, so one provider's synchronizer cannot keep the others
        // from starting or stopping.
        try {
            provider.synchronizer.startup(SynchronizerListener(provider.name))
        } catch (e: Exception) {
            logger.error("Unable to start value synchronizer '${provider.synchronizer.getFriendlyName()}'.", e)
        }
    }

    private fun stopSynchronizer(provider: ProviderValues) {
        try {
            provider.synchronizer.shutdown()
        } catch (e: Exception) {
            logger.error("Unable to stop value synchronizer '${provider.synchronizer.getFriendlyName()}'.", e)
        }
    }

    /**
     * Replaces all values of a provider with the state the peer sent.
     */
    private fun applyFullSync(providerName: String, fullState: TagValueSynchronizer.FullState) {
        val provider = providers[providerName.lowercase()] ?: return
        val changed = mutableListOf<StoredValue>()
        // If two incoming values have the same lowercased path, the last one wins.
        val incoming = fullState.allValues.associateBy { it.pathPartial.lowercase() }

        // Values missing from the full state are dropped without notifying their listeners.
        provider.values.keys.retainAll(incoming.keys)
        incoming.forEach { (pathKey, value) ->
            if (provider.values.put(pathKey, value)?.qv != value.qv) {
                changed.add(value)
            }
        }
        logger.debugf("Applied full sync of %d values to provider '%s'.", incoming.size, providerName)

        // Listeners are notified only after the whole state is in the map.
        changed.forEach { notifyListener(it.provider, it.pathPartial, it.qv) }
    }

    /**
     * Applies the updates and deletes the peer sent; a delete that clears the value is reported to
     * the listener as a null value.
     */
    private fun applyPartialSync(partialState: TagValueSynchronizer.PartialState) {
        partialState.updates.forEach { value ->
            val provider = providers[value.provider.lowercase()] ?: return@forEach
            provider.values[value.pathPartial.lowercase()] = value
            notifyListener(value.provider, value.pathPartial, value.qv)
        }

        partialState.deletes.forEach { delete ->
            val providerName = delete.path.source
            val pathPartial = delete.path.toStringPartial()
            // A clearing delete is reported even when the provider is not cached.
            providers[providerName.lowercase()]?.values?.remove(pathPartial.lowercase())
            if (delete.clearValue) {
                notifyListener(providerName, pathPartial, null)
            }
        }
        logger.debugf(
            "Applied partial sync of %d updates and %d deletes.",
            partialState.updates.size,
            partialState.deletes.size,
        )
    }

    private fun notifyListener(providerName: String, pathPartial: String, value: QualifiedValue?) {
        // The same lowercased pair that key() builds for addListener.
        val listener = listeners[providerName.lowercase() to pathPartial.lowercase()] ?: return
        try {
            listener.onValueChanged(value)
        } catch (e: Exception) {
            logger.error("Error notifying value listener of [$providerName]$pathPartial.", e)
        }
    }

    private fun key(path: TagPath): Pair<String, String> =
        path.source.lowercase() to path.toStringPartial().lowercase()

    private inner class SynchronizerListener(private val providerName: String) : TagValueSynchronizer.Listener {
        // The store's list takes precedence. Without a store the cached values are sent.
        override fun getAllValues(providerName: String): List<StoredValue> =
            syncListener?.getAllValues(providerName) ?: providerValues(providerName)

        override fun onFullSync(providerName: String, fullState: TagValueSynchronizer.FullState) {
            // Read once, so a concurrent shutdown cannot null the listener between the check and
            // the call.
            val listener = syncListener
            if (listener == null) {
                applyFullSync(providerName, fullState)
            } else {
                listener.onFullSync(providerName, fullState) { applyFullSync(providerName, fullState) }
            }
        }

        override fun onPartialSync(partialState: TagValueSynchronizer.PartialState) {
            val listener = syncListener
            if (listener == null) {
                applyPartialSync(partialState)
            } else {
                listener.onPartialSync(partialState) { applyPartialSync(partialState) }
            }
        }

        override fun toString(): String = "SynchronizerListener[$providerName]"
    }
}
