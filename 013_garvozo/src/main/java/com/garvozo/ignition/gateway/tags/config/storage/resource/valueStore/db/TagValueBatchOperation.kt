/*
 * Holds pending tag value inserts and deletes keyed by path and hands them to a subclass in timed
 * batches. Writers call the add or delete methods, which replace any earlier pending change for
 * that path and request execution. Readers can use getValue to see a pending change before it is
 * written. When the batch runs, execute empties the map into an insert list and a delete list and
 * passes both to the abstract execute, timing the whole step. The concurrent map lets writers keep
 * adding while a batch drains.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db

import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.Timer
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStore
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueSynchronizer
import com.garvozo.ignition.gateway.tags.evaluation.AbstractBatchOperation
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

abstract class TagValueBatchOperation(
    metrics: MetricRegistry,
    metricKey: String,
    private val batchExecutionDelayMs: Int
) : AbstractBatchOperation() {

    sealed interface BatchedValue {
        data class Value(val value: TagValueStore.StoredValue) : BatchedValue
        data object Deleted : BatchedValue
    }

    private val batchTimer: Timer = metrics.timer(MetricRegistry.name("tags", "valueStore", metricKey, "batch", "executeTime"))
    /**
     * One pending change per path: a later add or delete replaces an earlier one, so only the last
     * change for each path reaches a batch.
     */
    private val ops = ConcurrentHashMap<TagPath, ModifyOp>()

    /**
     * Returns null when nothing is pending, so callers read the store instead; a pending insert is
     * stamped with the current time, not the time it was added.
     */
    fun getValue(path: TagPath): BatchedValue? {
        return when (val op = ops[path]) {
            is ModifyOp.Insert -> BatchedValue.Value(
                value = TagValueStore.StoredValue.fromTagValue(op.value, Date())
            )
            is ModifyOp.Delete -> BatchedValue.Deleted
            null -> null
        }
    }

    fun addTagValue(value: TagValueStore.TagValue) {
        ops[value.path] = ModifyOp.Insert(value)
        requestExecution()
    }

    fun deleteTagValue(path: TagPath, clearValue: Boolean) {
        ops[path] = ModifyOp.Delete(TagValueSynchronizer.ValueDelete(path, clearValue))
        requestExecution()
    }

    fun deleteTagValues(provider: String, paths: List<String>) {
        // toSet drops duplicate paths, so each path gets one delete; bulk deletes always pass
        // clearValue false.
        val deletePaths = paths.map { TagPathParser.parse(provider, it) }.toSet()

        deletePaths.forEach { path -> ops.put(path, ModifyOp.Delete(TagValueSynchronizer.ValueDelete(path, false))) }
        requestExecution()
    }

    override fun getExecDelayMS(): Int = batchExecutionDelayMs

    /**
     * A batch is only scheduled while at least one change is pending.
     */
    override fun shouldSchedule(): Boolean = ops.isNotEmpty()

    override fun execute(context: ProviderContext?) {
        batchTimer.time(Runnable {
            val inserts = mutableListOf<TagValueStore.TagValue>()
            val deleteList = mutableListOf<TagValueSynchronizer.ValueDelete>()
            // Only drain as many entries as were queued when the batch started
            val startSize = ops.size
            val keyIterator = ops.keys.iterator()
            // The map's iterator may show keys added during the loop, so the count is capped at
            // the size seen at the start; later entries wait for the next batch.
            for (i in 0 until startSize) {
                val path = keyIterator.next()
                // remove returns the change current at this moment, which may be newer than the
                // one present when the batch started; null means the key is already gone.
                val op = ops.remove(path)
                when (op) {
                    is ModifyOp.Insert -> inserts.add(op.value)
                    is ModifyOp.Delete -> deleteList.add(op.valueDelete)
                    null -> {}
                }
            }

            // Inserts and deletes go down as two separate lists, and either may be empty.
            execute(context, inserts, deleteList)
        })
    }

    abstract fun execute(
        context: ProviderContext?,
        inserts: List<TagValueStore.TagValue>,
        deletes: List<TagValueSynchronizer.ValueDelete>
    )

    private sealed class ModifyOp {
        data class Insert(
            val value: TagValueStore.TagValue
        ) : ModifyOp()

        data class Delete(
            val valueDelete: TagValueSynchronizer.ValueDelete
        ) : ModifyOp()
    }
}
