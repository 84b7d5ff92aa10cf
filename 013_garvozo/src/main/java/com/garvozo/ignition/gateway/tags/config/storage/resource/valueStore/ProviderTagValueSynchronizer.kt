/*
 * Queues this provider's local value stores and deletes, then hands them to the redundancy
 * framework as byte-encoded states. The collecting methods write two pending maps under the
 * StateProvider's monitor and then signal new data. The framework calls pullPartial, which
 * snapshots and clears the maps, or pullFull, which clears them and reads every value from the
 * listener. On the receiving node, applyPartialState and applyFullState decode the bytes, pass
 * them to the listener and then adopt the sender's version. startup must come before any pull or
 * apply, since those fail while no listener is set.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore

import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.redundancy.types.AbstractSynchronizedStateProvider
import com.garvozo.ignition.gateway.redundancy.types.RedundancySnapshot
import com.garvozo.ignition.gateway.redundancy.types.RedundancySyncException
import com.garvozo.ignition.gateway.redundancy.types.State
import com.garvozo.ignition.gateway.redundancy.types.VersionToken
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db.TagValueSynchronizerSerializer

/**
 * Synchronizes the stored values of one tag provider with the redundant peer. Values stored and
 * deleted locally are collected until the peer pulls them as a partial state; a full pull sends
 * every value the store holds for the provider. States travel as the bytes of
 * [TagValueSynchronizerSerializer].
 */
class ProviderTagValueSynchronizer(
    private val context: GatewayContext,
    private val id: String,
    private val friendlyName: String,
    private val providerName: String,
) : TagValueSynchronizer {

    private val logger: LoggerEx = LoggerEx.newBuilder().build(ProviderTagValueSynchronizer::class.java)
    private val stateProvider = StateProvider()

    /**
     * Volatile because startup and shutdown write the listener on one thread while redundancy
     * callbacks read it on others.
     */
    @Volatile
    private var listener: TagValueSynchronizer.Listener? = null

    // Pending local changes, keyed by lowercased partial path; guarded by stateProvider.
    private val pendingUpdates = LinkedHashMap<String, TagValueStore.StoredValue>()
    /**
     * A path sits in at most one of the two maps, and the last change to it wins. For example,
     * storing "A/B" and then deleting "a/b" leaves only the delete, because both keys lowercase to
     * "a/b".
     */
    private val pendingDeletes = LinkedHashMap<String, TagValueSynchronizer.ValueDelete>()

    override fun getFriendlyName(): String = friendlyName

    override fun startup(listener: TagValueSynchronizer.Listener) {
        this.listener = listener
        context.redundancyManager.registerSynchronizedStateProvider(stateProvider)
    }

    override fun shutdown() {
        context.redundancyManager.unregisterSynchronizedStateProvider(id)
        listener = null
        synchronized(stateProvider) {
            pendingUpdates.clear()
            pendingDeletes.clear()
        }
    }

    override fun storedValue(value: TagValueStore.StoredValue) {
        storedValues(listOf(value))
    }

    override fun storedValues(values: List<TagValueStore.StoredValue>) {
        // Changes made before the provider starts, or while a restore is in progress, are not
        // queued, so no later partial pull sends them.
        if (values.isEmpty() || !stateProvider.shouldCollect()) return
        synchronized(stateProvider) {
            values.forEach {
                val key = it.pathPartial.lowercase()
                pendingDeletes.remove(key)
                pendingUpdates[key] = it
            }
        }
        // New data is signalled after the lock is released, and only when something was actually
        // queued.
        stateProvider.newDataAvailable()
    }

    override fun deletedValues(paths: List<TagValueSynchronizer.ValueDelete>) {
        if (paths.isEmpty() || !stateProvider.shouldCollect()) return
        synchronized(stateProvider) {
            paths.forEach {
                val key = it.path.toStringPartial().lowercase()
                pendingUpdates.remove(key)
                pendingDeletes[key] = it
            }
        }
        stateProvider.newDataAvailable()
    }

    private inner class StateProvider : AbstractSynchronizedStateProvider<ByteArray, ByteArray>(context, id) {

        override fun createLogger(): LoggerEx = logger.createSubLogger("redundancy")

        override fun getFriendlyName(): String = this@ProviderTagValueSynchronizer.friendlyName

        // Tag values change on whichever node runs the tags, so changes flow both ways.
        override fun isBidirectional(): Boolean = true

        override fun hasChanges(): Boolean = synchronized(this) {
            pendingUpdates.isNotEmpty() || pendingDeletes.isNotEmpty()
        }

        fun shouldCollect(): Boolean = isStarted && !isRestoreInProgress

        fun newDataAvailable() {
            setNewDataAvailable()
        }

        override fun pullPartial(
            mySideVersion: VersionToken?,
            remoteStateCurrent: RedundancySnapshot?,
        ): State<ByteArray> = synchronized(this) {
            // An out-of-date answer returns before the maps are cleared, so the queued changes
            // stay pending for a later pull.
            val version = getVersion()
            // Changes collected under another version would not bring the peer up to date.
            if (version == null || !version.compatible(mySideVersion)) {
                return State.outOfDate()
            }
            val partialState = TagValueSynchronizer.PartialState(
                pendingUpdates.values.toList(),
                pendingDeletes.values.toSet(),
            )
            // The snapshot and the clearing happen under the same lock, so a change collected at
            // the same moment goes entirely into the next partial.
            pendingUpdates.clear()
            pendingDeletes.clear()
            getLogger().debugf(
                "Providing %d updates and %d deletes of provider '%s'.",
                partialState.updates.size,
                partialState.deletes.size,
                providerName,
            )
            State(TagValueSynchronizerSerializer.partialStateToBytes(partialState), VersionToken.cloneVersion(version))
        }

        override fun pullFull(remoteStateCurrent: RedundancySnapshot?): State<ByteArray> {
            // Without a listener no values can be read, so an error state is returned and the
            // pending maps are left as they are.
            val currentListener = listener ?: return State.error("Value synchronizer of '$providerName' is not started")
            // Pending changes are dropped because the full state replaces them; a change queued
            // after this point may also appear in the next partial.
            synchronized(this) {
                pendingUpdates.clear()
                pendingDeletes.clear()
            }
            // All values are read outside the lock, so the store read does not block the
            // collecting methods.
            val values = currentListener.getAllValues(providerName)
            return synchronized(this) {
                // Every full pull sets a new version token, and the state carries a clone of it.
                val newVersion = VersionToken.newToken()
                setVersion(newVersion)
                getLogger().debugf("Providing all %d values of provider '%s'.", values.size, providerName)
                State(
                    TagValueSynchronizerSerializer.fullStateToBytes(TagValueSynchronizer.FullState(values)),
                    VersionToken.cloneVersion(newVersion),
                )
            }
        }

        @Throws(RedundancySyncException::class)
        override fun applyPartialState(state: State<ByteArray>) {
            val currentListener = listener ?: throw RedundancySyncException("Value synchronizer of '$providerName' is not started")
            val partialState = try {
                // Any decoding failure is wrapped as a sync exception, so the listener never sees
                // a half-read state.
                TagValueSynchronizerSerializer.partialStateFromBytes(state.data)
            } catch (e: Exception) {
                throw RedundancySyncException("Unable to read partial value state of '$providerName'", e)
            }
            currentListener.onPartialSync(partialState)
            // The version is adopted only after the listener returns; if onPartialSync throws, the
            // local version stays unchanged.
            setVersion(VersionToken(state.version.stateId))
        }

        @Throws(RedundancySyncException::class)
        override fun applyFullState(state: State<ByteArray>) {
            val currentListener = listener ?: throw RedundancySyncException("Value synchronizer of '$providerName' is not started")
            val fullState = try {
                TagValueSynchronizerSerializer.fullStateFromBytes(state.data)
            } catch (e: Exception) {
                throw RedundancySyncException("Unable to read full value state of '$providerName'", e)
            }
            currentListener.onFullSync(providerName, fullState)
            setVersion(VersionToken(state.version.stateId))
        }
    }
}
