/*
 * Stores one tag provider's configuration as resources in the configuration manager and reads it
 * back. save, move and delete ask the node's FolderResources for BatchItems and queue them on a
 * TagChangeBatchOp, which the batch context looks up by a fixed id. When that operation runs, it
 * turns the queued items into change operations, folds them down to one per resource, and either
 * pushes them or rejects them depending on the redundancy state, then reports success or failure
 * back to each item. Resource changes coming the other way reach the loader through a lifecycle,
 * which skips changes pushed under this provider's own PushContext. setup must be called before
 * startup or any other method, because rootNode and loader are lateinit.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource

import com.codahale.metrics.MetricRegistry
import com.garvozo.ignition.common.config.BasicBoundPropertySet
import com.garvozo.ignition.common.resourcecollection.ChangeOperation
import com.garvozo.ignition.common.resourcecollection.PushException
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.common.resourcecollection.ResourceChangeContext
import com.garvozo.ignition.common.resourcecollection.ResourceCollection
import com.garvozo.ignition.common.resourcecollection.ResourceFilter
import com.garvozo.ignition.common.resourcecollection.ResourceId
import com.garvozo.ignition.common.resourcecollection.ResourcePath
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection
import com.garvozo.ignition.common.tags.NodeId
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.config.ConfigurationManager
import com.garvozo.ignition.gateway.config.ConfigurationManagerImpl
import com.garvozo.ignition.gateway.redundancy.RedundancyManager
import com.garvozo.ignition.gateway.resourcecollection.PartialPushResult
import com.garvozo.ignition.gateway.resourcecollection.PushOperation
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycle
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycleFactory
import com.garvozo.ignition.gateway.tags.config.TagResourceTypes
import com.garvozo.ignition.gateway.tags.config.storage.DeletionDescriptor
import com.garvozo.ignition.gateway.tags.config.storage.ProviderTagStorageManager
import com.garvozo.ignition.gateway.tags.evaluation.AbstractBatchOperation
import com.garvozo.ignition.gateway.tags.evaluation.BatchContextImpl
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext
import com.garvozo.ignition.gateway.tags.model.TagLoggers
import com.garvozo.ignition.gateway.tags.resource.TagConfigResource
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode
import com.garvozo.ignition.gateway.tags.runtime.nodes.resource.FolderResources
import java.util.Optional
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Predicate
import kotlin.jvm.optionals.getOrNull
import kotlin.time.measureTimedValue

/**
 * providerName names the metrics, tags the logger context, scopes the resource filters and
 * identifies this manager's pushes, while allowPause alone decides whether pause and resume
 * requests take effect.
 */
class ResourceTagStorageManager(
    private val batchContext: BatchContextImpl,
    private val configManager: ConfigurationManager,
    private val redundancyManager: RedundancyManager,
    private val publicMetrics: MetricRegistry,
    private val providerName: String,
    private val allowPause: Boolean = false,
) : ProviderTagStorageManager {
    companion object {
        /**
         * Both the factory registration in startup and the lookup in getTagChangeOp use this id,
         * so they must stay the same.
         */
        const val TAG_CHANGE_BATCH_ID = "tag-change-storage"

        /**
         * MetricRegistry.name joins its parts with dots, so providerMetricPrefix("p", "move")
         * gives "tags.provider.p.storage.move".
         */
        fun providerMetricPrefix(providerName: String, vararg names: String): String =
            MetricRegistry.name("tags", "provider", providerName, "storage", *names)

        fun tagsMetricPrefix(vararg names: String): String =
            MetricRegistry.name("tags", "storage", *names)
    }

    /**
     * Each push is tagged with this context, and fromTagSystem compares its providerName to
     * recognize changes that this manager pushed itself.
     */
    data class PushContext(val providerName: String)

    /**
     * A single instance is shared by the root pushes and every batch push.
     */
    private val pushContext = PushContext(providerName)
    /**
     * saveCount and deleteCount are marked on every call, before it is known whether an item gets
     * queued, and moveTime times only building and queueing the move operations, not the push.
     */
    private val saveCount = publicMetrics.meter(providerMetricPrefix(providerName, "configSave"))
    private val deleteCount = publicMetrics.meter(providerMetricPrefix(providerName, "delete"))
    private val moveTime = publicMetrics.timer(providerMetricPrefix(providerName, "move"))
    private val resourceFactory = ResourceFactory()

    /**
     * This private registry holds the load timers and is passed to TagConfigLoader. It is kept
     * apart from the shared publicMetrics.
     */
    private val _internalMetrics = MetricRegistry()

    val metrics: MetricRegistry
        get() = _internalMetrics

    /**
     * Both fields are assigned only in setup, and reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootNode: StructureNode
    private lateinit var loader: ProviderTagStorageManager.TagStorageListener

    /**
     * Reads and writes happen only inside synchronized(this), so startup and shutdown each run
     * their body at most once per transition.
     */
    private var started = false

    override fun setup(
        rootNode: StructureNode,
        loader: ProviderTagStorageManager.TagStorageListener
    ) {
        this.rootNode = rootNode
        this.loader = loader
    }

    override fun startup() {
        synchronized(this) {
            if (!started) {
                started = true

                // The factory is registered before the root pushes and the lifecycle start, so
                // getTagChangeOp can find the operation from then on.
                batchContext.registerFactory(TAG_CHANGE_BATCH_ID) { TagChangeBatchOp() }

                ensureTagProviderRoot()
                ensureTypeProviderRoot()

                resourceFactory.startup()
            }
        }
    }

    /**
     * Pushes create operations for the provider root's folder resource and folder configuration,
     * both tagged with pushContext.
     */
    private fun ensureTagProviderRoot() {
        try {
            val operations = listOf(
                ChangeOperation.newCreateOp(
                    TagConfigResource.createFolderResource(BasicTagPath(providerName), "core")
                ),
                ChangeOperation.newCreateOp(
                    TagConfigResource.createFolder(BasicTagPath(providerName), BasicBoundPropertySet(), "core")
                ),
            )

            val pushOp = PushOperation(operations, pushContext)
            configManager.pushPartial(pushOp)
        } catch (_: PushException) {
            // Push failures are ignored.
        }
    }

    private fun ensureTypeProviderRoot() {
        try {
            // Same pair of creates as the tag root, one level down under the "_types_" segment.
            val typePath = BasicTagPath(providerName, listOf("_types_"))
            val operations = listOf(
                ChangeOperation.newCreateOp(
                    TagConfigResource.createFolderResource(typePath, "core")
                ),
                ChangeOperation.newCreateOp(
                    TagConfigResource.createFolder(typePath, BasicBoundPropertySet(), "core")
                ),
            )

            val pushOp = PushOperation(operations, pushContext)
            configManager.pushPartial(pushOp)
        } catch (_: PushException) {
            // Push failures are ignored.
        }
    }

    override fun shutdown() {
        synchronized(this) {
            if (started) {
                started = false

                resourceFactory.shutdown()
            }
        }
    }

    /**
     * Tells the caller that this storage depends on the order in which tags are loaded.
     */
    override fun guaranteeLoadOrder(): Boolean = true

    override fun getNodeIdFactory(): NodeId.NodeIdFactory = NodeId.STRING_FACTORY

    /**
     * Has no effect unless allowPause is set. The duration is passed through in milliseconds, as
     * the log message states.
     */
    override fun pauseBatchContext(duration: Long) {
        if (allowPause) {
            logger.debugf(
                "Pausing tag save batch operation for up to %d milliseconds",
                duration
            )

            getTagChangeOp().pause(duration)
        }
    }

    override fun resumeBatchContext() {
        if (allowPause) {
            logger.debug("Resuming tag save batch operation")
            getTagChangeOp().resume()
        }
    }

    /**
     * A node without FolderResources is logged and dropped, and nothing reaches the batch.
     */
    override fun save(node: TagNode) {
        saveCount.mark()

        val state = node.folderResources
        if (state == null) {
            logger.error("Unable to find FolderResource for node: ${node.path}")
            return
        }

        // The BatchQueue lets FolderResources submit more items later through addFromPendingQueue.
        // A null return means there is nothing to queue now.
        val batchItem = state.getSaveItem(node, BatchQueue(::addFromPendingQueue))
        if (batchItem != null) {
            logger.tracef("Adding save item: %s", batchItem.resourcePath)
            getTagChangeOp().addOp(batchItem)
        }
    }

    override fun move(previousPath: TagPath, node: TagNode) {
        val state = node.folderResources
        if (state == null) {
            logger.error("Unable to find FolderResource for node: ${node.path}")
            return
        }

        // previousState is null when the old parent path no longer resolves to a structure node,
        // and state.move receives it either way.
        val previousParentPath = previousPath.parentPath
        val previousState = findFolderResource(previousParentPath)

        logger.tracef("Moving %s to %s", previousPath, node.path)

        // All the operations for one move are added under a single lock, so they stay adjacent in
        // the batch.
        moveTime.time {
            val moveOps = state.move(
                previousState,
                node,
                BatchQueue(::addFromPendingQueue),
            )

            if (moveOps.isNotEmpty()) {
                getTagChangeOp().addOps(moveOps)
            }
        }
    }

    /**
     * Walks down from rootNode one path component at a time. If any component is missing or is not
     * a StructureNode, the result is null. For a path [a, b] it returns the folderResources of
     * root/a/b, and for an empty path it returns the root's own.
     */
    private fun findFolderResource(path: TagPath): FolderResources? {
        var currentNode: StructureNode = rootNode
        for (segment in 0 until path.pathLength) {
            val node = currentNode.getChildTag(path.getPathComponent(segment))
            if (node is StructureNode) {
                currentNode = node
            } else {
                return null
            }
        }
        return currentNode.folderResources
    }

    /**
     * The caller supplies the FolderResources, unlike save, which reads it from the node.
     */
    override fun delete(node: TagNode, state: FolderResources, scope: DeletionDescriptor.Scope) {
        deleteCount.mark()

        val batchItem = state.getDeleteItem(node, BatchQueue(::addFromPendingQueue))
        if (batchItem != null) {
            logger.tracef("Adding delete item: %s", batchItem.resourcePath)
            getTagChangeOp().addOp(batchItem)
        }
    }

    /**
     * Being a fun interface, it lets save, move and delete pass the method reference
     * ::addFromPendingQueue.
     */
    fun interface BatchQueue {
        fun submitItem(item: BatchItem)
    }

    /**
     * Items that arrive late go into the same queue as direct saves and deletes, so they are
     * folded and pushed the same way.
     */
    internal fun addFromPendingQueue(item: BatchItem) {
        logger.tracef("Adding pending item: %s", item)
        getTagChangeOp().addOp(item)
    }

    /**
     * The operation is fetched from batchContext on every call, so it depends on the factory
     * registered in startup.
     */
    private fun getTagChangeOp() = batchContext.getBatchOperation(TAG_CHANGE_BATCH_ID) as TagChangeBatchOp

    /**
     * Collects BatchItems under its own lock. requestExecution asks the batch context to run it,
     * and execute drains whatever has built up by then.
     */
    private inner class TagChangeBatchOp : AbstractBatchOperation() {
        private val batchItems = mutableListOf<BatchItem>()

        /**
         * The 250 ms delay lets rapid saves gather so that they go out in one push.
         */
        override fun getExecDelayMS(): Int = 250

        fun addOp(item: BatchItem) {
            // Only the list change is locked. requestExecution is called after the lock is
            // released.
            synchronized(this) { batchItems.add(item) }
            requestExecution()
        }

        fun addOps(items: List<BatchItem>) {
            synchronized(this) { batchItems.addAll(items) }
            requestExecution()
        }

        private val generateTime = publicMetrics.timer(
            providerMetricPrefix(providerName, "batch", "configGenerateTime")
        )
        private val pushTime = publicMetrics.timer(
            providerMetricPrefix(providerName, "batch", "configPushTime")
        )

        /**
         * The list is copied and cleared under the lock, so items added during a push go into the
         * next run. unnotifiedItems starts as every drained item and then narrows to the items
         * that won the folding, because the losers were already failed in combine. Those remaining
         * items are the ones failed if an exception is thrown.
         */
        override fun execute(context: ProviderContext?) {
            val itemsToExecute = synchronized(this) {
                ArrayList(batchItems).also { batchItems.clear() }
            }
            var unnotifiedItems: Collection<BatchItem> = itemsToExecute

            try {
                // Each generated operation is paired with the item that produced it, so results
                // can be traced back to the item.
                val (indexed, duration) = measureTimedValue {
                    itemsToExecute.flatMap { item ->
                        item.createOps(this@ResourceTagStorageManager.logger).map { op -> op to item }
                    }
                }
                generateTime.update(duration.inWholeNanoseconds, TimeUnit.NANOSECONDS)

                val (changeOps, opToItem) = reduceOpsByResourceId(indexed)
                unnotifiedItems = opToItem.values

                // No push happens when the items produced no operations.
                if (changeOps.isEmpty()) return

                // When redundancy is inactive, every folded item is failed instead of pushed.
                if (redundancyManager.isActive) {
                    pushAndNotify(changeOps, opToItem)
                } else {
                    rejectAndNotify(changeOps, opToItem)
                }
            } catch (ex: Exception) {
                this@ResourceTagStorageManager.logger.error("Unable to push changes", ex)
                unnotifiedItems.forEach { it.failed() }
            }
        }

        /**
         * Groups resource operations by resource id, keeping the order in which ids first appear
         * (LinkedHashMap), and folds each group in submission order. For example, item A creates
         * R1, B modifies R1 and C deletes R2. The result is the operations [CREATE R1 with B's
         * resource, DELETE R2] and the map {R1→B, R2→C}, and A is failed. Operations without a
         * resource id map to no item.
         */
        private fun reduceOpsByResourceId(
            entries: List<Pair<ChangeOperation, BatchItem>>,
        ): Pair<List<ChangeOperation>, Map<ResourceId, BatchItem>> {
            val opsByResourceId = LinkedHashMap<ResourceId, MutableList<Pair<ChangeOperation, BatchItem>>>()
            val nonResourceOps = mutableListOf<ChangeOperation>()

            for (entry in entries) {
                val op = entry.first
                if (op is ChangeOperation.ResourceChangeOperation) {
                    opsByResourceId.getOrPut(op.resourceId) { mutableListOf() }.add(entry)
                    continue
                }
                nonResourceOps.add(op)
            }

            val changeOps = mutableListOf<ChangeOperation>()
            val opToItem = mutableMapOf<ResourceId, BatchItem>()

            for ((resourceId, ops) in opsByResourceId) {
                var accumulated: Pair<ChangeOperation, BatchItem>? = null
                for (entry in ops) {
                    // The fold order matches queue order, so the last submitted change for a
                    // resource decides the result.
                    accumulated = combine(accumulated, entry, resourceId)
                }

                // accumulated is non-null here, because getOrPut adds an entry to each list it
                // creates.
                accumulated?.let {
                    changeOps.add(it.first)
                    opToItem[resourceId] = it.second
                }
            }

            // Operations without a resource id are pushed after the reduced resource operations
            changeOps.addAll(nonResourceOps)

            return changeOps to opToItem
        }

        /**
         * Merges two consecutive operations on one resource. The item whose operation is dropped
         * is failed, and the surviving operation carries the later item, except for duplicate
         * deletes, where the first one is kept. DELETE then CREATE becomes a MODIFY that uses the
         * new resource and the deleted operation's signature. CREATE then MODIFY stays a CREATE
         * with the modified content.
         */
        private fun combine(
            accumulated: Pair<ChangeOperation, BatchItem>?,
            next: Pair<ChangeOperation, BatchItem>,
            resourceId: ResourceId,
        ): Pair<ChangeOperation, BatchItem> {
            if (accumulated == null) {
                return next
            }

            val (op1, item1) = accumulated
            val (op2, item2) = next
            val logger = this@ResourceTagStorageManager.logger

            return when {
                op1 is ChangeOperation.DeleteResourceOperation &&
                op2 is ChangeOperation.CreateResourceOperation -> {
                    logger.debugf("Folding DELETE+CREATE into MODIFY for: %s", resourceId)
                    item1.failed()
                    ChangeOperation.newModifyOp(op2.resource, op1.resourceSignature) to item2
                }

                op1 is ChangeOperation.ModifyResourceOperation &&
                op2 is ChangeOperation.DeleteResourceOperation -> {
                    logger.debugf("Folding MODIFY+DELETE into DELETE for: %s", resourceId)
                    item1.failed()
                    op2 to item2
                }

                op1 is ChangeOperation.ModifyResourceOperation &&
                op2 is ChangeOperation.ModifyResourceOperation -> {
                    logger.debugf("Folding MODIFY+MODIFY into MODIFY for: %s", resourceId)
                    item1.failed()
                    op2 to item2
                }

                op1 is ChangeOperation.CreateResourceOperation &&
                op2 is ChangeOperation.ModifyResourceOperation -> {
                    logger.debugf("Folding CREATE+MODIFY into CREATE for: %s", resourceId)
                    item1.failed()
                    ChangeOperation.newCreateOp(op2.resource) to item2
                }

                // This test uses operationType rather than the class, so any two delete-type
                // operations match it.
                op1.operationType == ChangeOperation.OperationType.DELETE &&
                op2.operationType == ChangeOperation.OperationType.DELETE -> {
                    logger.debugf("Dropping duplicate DELETE for: %s", resourceId)
                    item2.failed()
                    accumulated
                }

                else -> {
                    logger.errorf(
                        "Unexpected op sequence %s -> %s for %s; using last-wins",
                        op1.operationType, op2.operationType, resourceId
                    )
                    item1.failed()
                    next
                }
            }
        }

        /**
         * forcePushPartial exists only on ConfigurationManagerImpl. Any other ConfigurationManager
         * causes a ClassCastException, which execute catches by failing every remaining item.
         */
        private fun pushAndNotify(
            changeOps: List<ChangeOperation>,
            opToItem: Map<ResourceId, BatchItem>,
        ) {
            val logger = this@ResourceTagStorageManager.logger

            logger.debugf("Pushing %d ChangeOperations", changeOps.size)
            changeOps.forEach { logger.tracef("Pushing ChangeOperation: %s", it) }

            val (plc, duration) = measureTimedValue {
                val operation = PushOperation(changeOps, pushContext)

                (configManager as ConfigurationManagerImpl).forcePushPartial(operation)
            }
            pushTime.update(duration.inWholeNanoseconds, TimeUnit.NANOSECONDS)

            logger.debugf(
                "Push response: %s successful, %s failed",
                plc.successfulChanges().size,
                plc.failedChanges().size,
            )

            notifyBatchItems(opToItem, plc)
        }

        /**
         * Resource operations fail their mapped item, and operations without a resource id are
         * only logged.
         */
        private fun rejectAndNotify(
            changeOps: List<ChangeOperation>,
            opToItem: Map<ResourceId, BatchItem>,
        ) {
            val logger = this@ResourceTagStorageManager.logger

            logger.debugf(
                "Rejecting %d ChangeOperations due to redundancy being inactive",
                changeOps.size,
            )

            changeOps.forEach {
                if (it is ChangeOperation.ResourceChangeOperation) {
                    logger.tracef("Rejecting ChangeOperation: %s", it)

                    val item = opToItem[it.resourceId]
                    if (item != null) {
                        item.failed()
                    } else {
                        logger.errorf(
                            "BatchItem missing for rejected ResourceChangeOperation: %s",
                            it,
                        )
                    }
                } else {
                    logger.error("Unexpected ChangeOperation type: $it")
                }
            }
        }

        /**
         * Items whose operation appears in the successful list get success with the operation the
         * push returned, and items in the failed list get failed(). An item whose operation
         * appears in neither list is not notified here.
         */
        private fun notifyBatchItems(
            opToItem: Map<ResourceId, BatchItem>,
            plc: PartialPushResult,
        ) {
            val logger = this@ResourceTagStorageManager.logger

            plc.successfulChanges().forEach {
                if (it is ChangeOperation.ResourceChangeOperation) {
                    logger.tracef("Successfully pushed %s", it)

                    val item = opToItem[it.resourceId]
                    if (item != null) {
                        item.success(it)
                    } else {
                        logger.errorf(
                            "BatchItem missing for successful ResourceChangeOperation: %s",
                            it,
                        )
                    }
                } else {
                    logger.error("Unexpected ChangeOperation type: $it")
                }
            }

            plc.failedChanges().forEach {
                val operation = it.change()
                if (operation is ChangeOperation.ResourceChangeOperation) {
                    logger.warnf("Failed to push %s: %s", operation, it.errorMessage())

                    val item = opToItem[operation.resourceId]
                    if (item != null) {
                        item.failed()
                    } else {
                        logger.errorf(
                            "BatchItem missing for failed for ResourceChangeOperation: %s",
                            it,
                        )
                    }
                } else {
                    logger.error("Unexpected ChangeOperation type: $it")
                }
            }
        }

        /**
         * The batch context schedules a run only while items are pending.
         */
        override fun shouldSchedule(): Boolean {
            synchronized(this) { return batchItems.isNotEmpty() }
        }
    }

    /**
     * A single item can produce several change operations. An item is told success with the pushed
     * operation, or failed when its operation is folded away, rejected, refused by the push, or
     * caught in an exception.
     */
    interface BatchItem {
        val resourcePath: ResourcePath

        fun createOps(logger: LoggerEx): List<ChangeOperation>

        fun success(op: ChangeOperation.ResourceChangeOperation)

        fun failed()
    }

    /**
     * Watches tag and type definition resources belonging to this provider, and builds a Lifecycle
     * for each runtime collection.
     */
    private inner class ResourceFactory : ResourceCollectionLifecycleFactory<Lifecycle>(configManager) {
        override fun getResourceFilter(): ResourceFilter {
            return TagConfigResource.ProviderResourceFilter(
                listOf(
                    TagResourceTypes.TAG_DEFINITION,
                    TagResourceTypes.TYPE_DEFINITION,
                ),
                providerName,
                true,
            )
        }

        override fun createLifecycle(collection: RuntimeResourceCollection): Lifecycle {
            return Lifecycle(collection)
        }
    }

    private inner class Lifecycle(collection: RuntimeResourceCollection) : ResourceCollectionLifecycle(collection) {
        /**
         * Holds the context of the change set currently being delivered, from onBeforeChanges
         * until onAfterChanges.
         */
        private val currentContextRef = AtomicReference<Any?>()

        override fun onStartup(resources: MutableList<Resource>) = Unit

        override fun onShutdown(resourceIds: MutableList<ResourceId>) = Unit

        override fun getResourceChangeFilter(): Predicate<Resource> = Predicate { true }

        /**
         * The context object is itself optional and may wrap another Optional. One extra level is
         * unwrapped, so both a bare PushContext and an Optional holding one are recognized.
         */
        override fun onBeforeChanges(context: ResourceChangeContext) {
            val contextObject = context.contextObject.getOrNull()
            val aContext = if (contextObject is Optional<*>) {
                contextObject.getOrNull()
            } else {
                contextObject
            }
            currentContextRef.set(aContext)
        }

        override fun onResourcesCreated(resources: List<Resource>) {
            handleIncomingConfigs("onResourcesCreated", resources)
        }

        override fun onResourcesModified(resources: List<Resource>) {
            handleIncomingConfigs("onResourcesModified", resources)
        }

        /**
         * Deletions this manager pushed itself are skipped. The rest are sorted by path depth so
         * parents come before children, for example a depth-1 folder before a depth-3 one.
         */
        override fun onResourcesDeleted(resourceIds: List<ResourceId>) {
            if (fromTagSystem()) return

            val sorted = resourceIds.sortedBy { it.resourcePath.path.pathLength }

            for (resourceId in sorted) {
                logger.tracef("onResourcesDeleted: %s", resourceId)

                // An id that cannot be turned into a TagPath is logged and skipped, and the
                // remaining ids are still processed.
                val (tagPath, isUnary) = try {
                    TagConfigResource.createTagPath(resourceId.resourcePath)
                } catch (ex: IllegalStateException) {
                    logger.error("onResourcesDeleted unable to create TagPath", ex)
                    continue
                }

                try {
                    loader.onFolderDeleted(tagPath, isUnary, fromTagSystem())
                } catch (e: Exception) {
                    logger.error("onResourcesDeleted unable to delete resource.", e)
                }
            }
        }

        /**
         * Created and modified resources are decoded in order of depth. A resource that fails to
         * decode is replaced by a default configuration, or dropped if none can be built, and the
         * whole list goes to the loader in one call.
         */
        private fun handleIncomingConfigs(method: String, resources: List<Resource>) {
            if (fromTagSystem()) return

            val sorted = resources.sortedBy { it.resourcePath.path.pathLength }

            val configs = sorted.mapNotNull { resource ->
                logger.tracef("$method: %s", resource.resourceId)

                try {
                    TagConfigResource.resourceToConfig(resource)
                } catch (e: Exception) {
                    defaultConfig(resource, e)
                }
            }

            try {
                loader.onConfigurationChange(configs)
            } catch (e: Exception) {
                logger.error("$method unable to load resource.", e)
            }
        }

        /**
         * Clearing the context stops a later change set without a context from being mistaken for
         * one of this manager's own pushes.
         */
        override fun onAfterChanges() {
            currentContextRef.set(null)
        }

        // Changes pushed by this provider's own storage manager are not reloaded
        private fun fromTagSystem(): Boolean {
            val context = currentContextRef.get()
            return context is PushContext && context.providerName == providerName
        }
    }

    /**
     * Every log line carries the provider name as an MDC value, and the logger name is the STORAGE
     * logger's name followed by ".resource".
     */
    private val logger = LoggerEx.newBuilder()
        .mdcContext("provider", providerName)
        .build("${TagLoggers.STORAGE.name}.resource")

    /**
     * Kotlin evaluates arguments left to right, so types are read before tags. Each read is timed
     * in the internal registry.
     */
    override fun loadAllTags() {
        TagConfigLoader.tagConfig(loader, metrics, logger)
            .process(loadTypes(), loadTags())
    }

    private fun loadTypes(): List<TagConfiguration> {
        return metrics.timer("loadTypes").timeSupplier {
            loadFromResource(TagResourceTypes.TYPE_DEFINITION)
        }
    }

    private fun loadTags(): List<TagConfiguration> {
        return metrics.timer("loadTags").timeSupplier {
            loadFromResource(TagResourceTypes.TAG_DEFINITION)
        }
    }

    /**
     * A missing collection is logged and yields an empty list. Otherwise resources are sorted by
     * path depth so parents come before children.
     */
    private fun loadFromResource(type: ResourceType): List<TagConfiguration> {
        val collection = findResource(type)

        if (collection == null) {
            logger.errorf("Unable to load resources for `%s`", type)
            return emptyList()
        }

        return collection.resources
            .sortedBy { it.resourcePath.path.pathLength }
            .flatMap { resource -> spreadConfigs(resource) }
    }

    /**
     * A folder resource gives one configuration. Any other resource gives itself without children,
     * followed by each child with its path reset under the parent's path. For example, P with
     * children x and y gives [P, P/x, P/y]. The children are changed in place by onEach.
     */
    private fun spreadConfigs(resource: Resource): List<TagConfiguration> {
        return try {
            val config = TagConfigResource.resourceToConfig(resource)

            if (resource.isFolder) {
                listOf(config)
            } else {
                listOf(
                    config.withoutChildren()
                ) + config.children.onEach {
                    it.path = config.path.getChildPath(it.name)
                }
            }
        } catch (ex: Exception) {
            listOfNotNull(defaultConfig(resource, ex))
        }
    }

    /**
     * Returns null and logs only that error if even the default cannot be built. Otherwise it logs
     * the original decode failure and returns the default.
     */
    private fun defaultConfig(
        resource: Resource,
        cause: Exception,
    ): ResourceTagConfiguration? {
        val defaultConfig = try {
            TagConfigResource.resourceToDefaultConfig(resource, logger)
        } catch (e: Exception) {
            logger.error("Unable to create default config for ${resource.resourceId}", e)
            return null
        }

        logger.error(
            "Unable to decode tag resource ${resource.resourceId}, loading a default folder config",
            cause,
        )

        return defaultConfig
    }

    /**
     * Looks in the "local" collection. An empty Optional becomes null, which loadFromResource
     * reports.
     */
    private fun findResource(type: ResourceType): ResourceCollection? {
        return configManager.find(
            "local",
            TagConfigResource.ProviderResourceFilter(type, providerName, true)
        ).orElse(null)
    }
}
