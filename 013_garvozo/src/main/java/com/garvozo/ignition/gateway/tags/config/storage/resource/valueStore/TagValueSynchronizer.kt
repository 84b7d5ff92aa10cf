/*
 * Per-provider channel that pushes stored values and deletions outward and, through Listener,
 * reports full or partial state back to its owner. Factory builds one per provider name, startup
 * hands over the Listener, and NO_OP accepts every call and does nothing.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore

import com.garvozo.ignition.common.tags.model.TagPath

interface TagValueSynchronizer {

    fun getFriendlyName(): String
    fun startup(listener: Listener)
    fun shutdown()

    fun storedValue(value: TagValueStore.StoredValue)
    fun storedValues(values: List<TagValueStore.StoredValue>)

    fun deletedValues(paths: List<ValueDelete>)

    fun interface Factory {
        fun createProvider(providerName: String): TagValueSynchronizer
    }

    interface Listener {
        fun getAllValues(providerName: String): List<TagValueStore.StoredValue>
        /**
         * A full sync carries the whole value list for one provider, while a partial sync carries
         * only updates and a set of deletes.
         */
        fun onFullSync(providerName: String, fullState: FullState)
        fun onPartialSync(partialState: PartialState)
    }

    data class FullState(
        val allValues: List<TagValueStore.StoredValue>,
    )

    data class PartialState(
        val updates: List<TagValueStore.StoredValue>,
        val deletes: Set<ValueDelete>,
    )

    /**
     * Pairs a path with the same clearValue flag that TagValueStore.deleteValue takes.
     */
    data class ValueDelete(
        val path: TagPath,
        val clearValue: Boolean,
    )

    companion object {
        val NO_OP: TagValueSynchronizer = NoOpTagValueSynchronizer()
    }

    private class NoOpTagValueSynchronizer : TagValueSynchronizer {
        private val friendlyName = "no-op"

        override fun getFriendlyName(): String = friendlyName
        override fun startup(listener: Listener) {}
        override fun shutdown() {}
        override fun storedValue(value: TagValueStore.StoredValue) {}
        override fun storedValues(values: List<TagValueStore.StoredValue>) {}
        override fun deletedValues(paths: List<ValueDelete>) {}
    }
}
