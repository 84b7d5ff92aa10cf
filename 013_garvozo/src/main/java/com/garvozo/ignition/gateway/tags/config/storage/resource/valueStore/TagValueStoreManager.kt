/*
 * Fans each lifecycle and provider event out to two stores, always calling the database store
 * before the in-memory one. Nothing here catches exceptions, so if the database store throws, the
 * in-memory store never receives that event.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore

import com.garvozo.ignition.common.tags.config.TagProviderValuePersistence

class TagValueStoreManager(
    val dbTagValueStore: TagValueStore,
    val memoryTagValueStore: TagValueStore,
) {
    fun startup() {
        dbTagValueStore.startup()
        memoryTagValueStore.startup()
    }

    /**
     * Shutdown keeps the same order as startup, database store first.
     */
    fun shutdown() {
        dbTagValueStore.shutdown()
        memoryTagValueStore.shutdown()
    }

    fun providerCreated(providerName: String, defaultPersistence: TagProviderValuePersistence, synchronize: Boolean) {
        dbTagValueStore.providerCreated(providerName, defaultPersistence, synchronize)
        memoryTagValueStore.providerCreated(providerName, defaultPersistence, synchronize)
    }

    fun providerStarted(providerName: String) {
        dbTagValueStore.providerStarted(providerName)
        memoryTagValueStore.providerStarted(providerName)
    }

    fun providerStopped(providerName: String) {
        dbTagValueStore.providerStopped(providerName)
        memoryTagValueStore.providerStopped(providerName)
    }

    fun providerDeleted(providerName: String) {
        dbTagValueStore.providerDeleted(providerName)
        memoryTagValueStore.providerDeleted(providerName)
    }

    /**
     * Either name may be null and is passed to both stores as given.
     */
    fun providerRenamed(oldProviderName: String?, newProviderName: String?) {
        dbTagValueStore.providerRenamed(oldProviderName, newProviderName)
        memoryTagValueStore.providerRenamed(oldProviderName, newProviderName)
    }

    /**
     * Both stores receive the same set of provider names to keep.
     */
    fun deleteMissingProviders(validProviders: Set<String>) {
        dbTagValueStore.deleteMissingProviders(validProviders)
        memoryTagValueStore.deleteMissingProviders(validProviders)
    }
}
