/*
 * Keeps tag values in memory only. Writes and deletes are queued in a batch operation taken from
 * the BatchContext, which later groups them by provider and applies them to the
 * TagProviderValueCache. Reads check that pending batch before the cache, so a queued write is
 * seen at once and a queued delete hides the cached value. Provider lifecycle calls go straight to
 * the cache. The companion factory builds a cache whose per-provider synchronizers exchange full
 * and partial sync states.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore

import com.codahale.metrics.MetricRegistry
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.config.TagProviderValuePersistence
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStore.StoredValue
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStore.TagValue
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db.TagValueBatchOperation
import com.garvozo.ignition.gateway.tags.evaluation.BatchContext
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext
import java.util.Date
import java.util.Locale

public class MemoryTagValueStore(
    batchContext: BatchContext,
    private val providerValueCache: TagProviderValueCache,
    private val metrics: MetricRegistry,
    private val logger: LoggerEx
) : TagValueStore {

    /**
     * The cast requires whatever BatchContext holds under BATCH_ID to be a
     * MemoryTagValueBatchOperation; the lambda supplies that type.
     */
    private val batchOperation: MemoryTagValueBatchOperation = batchContext.getBatchOperation(BATCH_ID) {
        MemoryTagValueBatchOperation(providerValueCache, metrics)
    } as MemoryTagValueBatchOperation

    override fun startup() {
        // Each sync callback logs the counts and then calls the supplied apply function; the
        // received state only reaches the cache through that call.
        providerValueCache.startup(object : TagProviderValueCache.SyncListener {
            override fun getAllValues(providerName: String): List<StoredValue> =
                providerValueCache.providerValues(providerName)

            override fun onFullSync(
                providerName: String,
                fullState: TagValueSynchronizer.FullState,
                applyFullSync: () -> Unit,
            ) {
                logger.debugf("fullSync received %s values", fullState.allValues.size)
                applyFullSync()
            }

            override fun onPartialSync(
                partialState: TagValueSynchronizer.PartialState,
                applyPartialSync: () -> Unit,
            ) {
                logger.debugf("partialSync received %s updates and %s deletes", partialState.updates.size, partialState.deletes.size)
                applyPartialSync()
            }
        })
    }

    override fun shutdown() {
        providerValueCache.shutdown()
    }

    override fun addValueChangeListener(path: TagPath, listener: TagProviderValueCache.ValueChangeListener) {
        providerValueCache.addListener(path, listener)
    }

    override fun removeValueChangeListener(path: TagPath) {
        providerValueCache.removeListener(path)
    }

    override fun providerCreated(providerName: String, defaultPersistence: TagProviderValuePersistence, synchronize: Boolean) {
        // A new provider always starts empty, and defaultPersistence is ignored because nothing is
        // persisted.
        providerValueCache.initializeProvider(providerName, emptyList(), synchronize)
    }

    override fun providerStarted(providerName: String) {
        providerValueCache.providerStarted(providerName)
    }

    override fun providerStopped(providerName: String) {
        providerValueCache.providerShutdown(providerName)
    }

    override fun providerDeleted(providerName: String) {
        providerValueCache.deleteProvider(providerName)
    }

    // Values held under the old provider name are discarded, not moved
    override fun providerRenamed(oldProviderName: String?, newProviderName: String?) {
        // A null or empty old name has no values to discard.
        if (oldProviderName.isNullOrEmpty()) return

        providerValueCache.deleteProvider(oldProviderName)
    }

    override fun getProviderPersistence(provider: String): TagProviderValuePersistence {
        // Any caller asking for persistence settings gets this exception.
        throw UnsupportedOperationException("Persistence not supported")
    }

    override fun getValue(path: TagPath): StoredValue? {
        // Passes marked = true to the cache, while getValueUnmarked passes false; neither flag
        // matters when the batch already holds an entry.
        return getValue(path, true)
    }

    override fun getValueUnmarked(path: TagPath): StoredValue? {
        return getValue(path, false)
    }

    override fun storeValue(value: TagValue) {
        // The value reaches the cache only when the batch executes, but getValue sees it before
        // then.
        batchOperation.addTagValue(value)
    }

    override fun deleteMissingProviders(validProviders: Set<String>) {
        // Cache provider names not found in this lowercased set are deleted; for example, valid
        // {"Default"} keeps "default" and removes "old".
        val lowercaseProviders = validProviders.map { it.lowercase() }

        providerValueCache.providers()
            .filterNot { it in lowercaseProviders }
            .forEach { providerValueCache.deleteProvider(it) }
    }

    override fun deleteValue(path: TagPath, clearValue: Boolean) {
        batchOperation.deleteTagValue(path, clearValue)
    }

    override fun getStoredCount(): Int {
        return providerValueCache.valueCount()
    }

    /**
     * A pending Deleted entry returns null even if the cache still has a value; only a path with
     * nothing pending falls through to the cache.
     */
    private fun getValue(path: TagPath, marked: Boolean): StoredValue? = when (val value = batchOperation.getValue(path)) {
        is TagValueBatchOperation.BatchedValue.Value -> value.value
        is TagValueBatchOperation.BatchedValue.Deleted -> null
        null -> providerValueCache.getValue(path, marked)
    }

    private class MemoryTagValueBatchOperation(
        private val valueCache: TagProviderValueCache,
        metrics: MetricRegistry
    ) : TagValueBatchOperation(metrics, "memory", BATCH_EXECUTION_DELAY_MS) {
        override fun execute(
            context: ProviderContext?,
            inserts: List<TagValue>,
            deletes: List<TagValueSynchronizer.ValueDelete>
        ) {
            // Grouping gives one cache call per provider. Three inserts across two providers make
            // two updateValues calls, and within one execution, inserts are applied before
            // deletes.
            inserts.groupBy { it.path.source }.forEach { (provider, values) -> valueCache.updateValues(provider, values.map { it.toStored() }) }
            deletes.groupBy { it.path.source }.forEach { (provider, values) -> valueCache.deleteValues(provider, values) }
        }

        /**
         * Provider and path are lowercased, so lookups that differ only in case meet the same
         * entry. The timestamp is the batch execution time, not the time of the write.
         */
        private fun TagValue.toStored() = StoredValue(path.source.lowercase(), path.toStringPartial().lowercase(), dataType, value, Date())
    }

    public companion object {
        private const val BATCH_EXECUTION_DELAY_MS: Int = 100
        /**
         * Shares a string with BATCH_ID, but it is only used to build synchronizer ids.
         */
        private const val SYNC_ID = "memory-tag-value-store"
        private const val BATCH_ID = "memory-tag-value-store"

        @JvmStatic
        public fun createGatewayDefault(context: GatewayContext, batchContext: BatchContext): MemoryTagValueStore {
            val logger = LoggerEx.newBuilder().build(MemoryTagValueStore::class.java)
            val synchronizerFactory = TagValueSynchronizer.Factory {
                // Each provider gets its own synchronizer, with an id like
                // "default-memory-tag-value-store" for provider "default".
                ProviderTagValueSynchronizer(context,
                    "$it-$SYNC_ID",
                    BundleUtil.i18n("redundancy.metric.memoryTagValueStore.sysName", it),
                    it)
            }
            val cache = TagProviderValueCache(logger, synchronizerFactory)
            return MemoryTagValueStore(batchContext, cache, context.metricRegistry, logger)
        }
    }
}
