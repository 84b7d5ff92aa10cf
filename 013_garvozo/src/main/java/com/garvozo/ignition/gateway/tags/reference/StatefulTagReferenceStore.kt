/*
 * Forwards every store operation to whichever TagReferenceStore is currently active, switching at
 * runtime between a real store and the shared no-op Disabled store. enableStore sends enable
 * requests to createTagRefStore and disable requests to disableTagRefStore. The first enable after
 * starting disabled builds a database-backed store through DbTagReferenceStore.create, and later
 * enables reuse that same instance. The started flag remembers whether startup ran, so a store
 * that becomes active later is started too.
 */
package com.garvozo.ignition.gateway.tags.reference

import com.garvozo.ignition.common.tags.config.model.TagReference
import com.garvozo.ignition.common.tags.config.model.TagReferenceQuery
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext
import java.util.concurrent.atomic.AtomicReference

class StatefulTagReferenceStore(private var actualTagRefStore: TagReferenceStore) : TagReferenceStore {
    private val logger = LoggerEx.newBuilder().build(StatefulTagReferenceStore::class.java)
    /**
     * All delegated calls read the active store through this reference, so a swap is seen by the
     * next operation; the boolean flags below are plain fields.
     */
    private val currentStore = AtomicReference(actualTagRefStore);
    /**
     * Both flags start true only when a real store is passed in, and hasCreatedRealStore is never
     * reset, so at most one database store is ever created.
     */
    private var currentlyEnabled = actualTagRefStore != TagReferenceStore.Disabled
    private var hasCreatedRealStore = actualTagRefStore != TagReferenceStore.Disabled
    private var started = false

    private inline fun <T> withCurrentStore(operation: (TagReferenceStore) -> T): T = operation(currentStore.get())

    override fun startup() {
        started = true;
        withCurrentStore { it.startup() }
    }

    override fun shutdown() {
        started = false;
        withCurrentStore { it.shutdown() }
    }

    override fun store(result: TagReference)
    = withCurrentStore { it.store(result) }

    override fun query(query: TagReferenceQuery): List<TagReference>
    = withCurrentStore { it.query(query) }

    override fun delete(path: TagPath, afterTime: Long, beforeTime: Long)
    = withCurrentStore { it.delete(path, afterTime, beforeTime) }

    override fun deleteAll()
    = withCurrentStore { it.deleteAll() }

    override fun count(): Int
    = withCurrentStore { it.count() }

    fun enableStore(enable: Boolean, providerContext: ProviderContext) {
        if (enable) {
            createTagRefStore(providerContext)
        } else {
            disableTagRefStore(providerContext)
        }
    }

    private fun createTagRefStore(providerContext: ProviderContext) {
        // Enabling an already active store does nothing, so repeated enable calls neither create
        // nor restart anything.
        if (currentStore.get() == TagReferenceStore.Disabled) {

            if (!hasCreatedRealStore) {
                actualTagRefStore = DbTagReferenceStore.create(providerContext)
                currentStore.set(actualTagRefStore)
                hasCreatedRealStore = true
                logger.infof("Creating and enabling new tag reference store for provider: %s", providerContext.name)
            } else {
                logger.infof("Re-enabling existing tag reference store for provider: %s", providerContext.name)
            }

            setEnabled(true)

            // If startup already happened while disabled, the newly active store would otherwise
            // never be started; if not, the later startup call covers it.
            if (started) startup()
        }
    }

    private fun disableTagRefStore(providerContext: ProviderContext) {
        if (currentStore.get() != TagReferenceStore.Disabled) {
            setEnabled(false)
            logger.infof("Disabling tag reference store for provider: %s", providerContext.name)
        }
    }

    private fun setEnabled(enable: Boolean) {
        if (enable && !currentlyEnabled) {
            currentStore.set(actualTagRefStore)
            currentlyEnabled = true
        } else if (!enable && currentlyEnabled) {
            // The real store is shut down before the swap and kept in actualTagRefStore, so a
            // later enable brings back this same instance and depends on the started check to
            // restart it.
            actualTagRefStore.shutdown()
            currentStore.set(TagReferenceStore.Disabled)
            currentlyEnabled = false
        }
    }
}
