/*
 * Keeps OPC UA subscriptions and monitored items on one server connection in step with a tag-group
 * subscription model, and pushes received values and quality changes back into that model's nodes.
 * Model-change events and session events are moved onto one task queue, which runs them one at a
 * time and owns the shared group map. Changes are batched: a model event schedules a synchronize
 * pass about half a second later, and a pass that does not fully succeed schedules a retry pass
 * ten seconds out. Each pass creates, modifies and deletes subscriptions first, then deletes,
 * modifies and creates monitored items per group. Subscription callbacks mark node quality as
 * uncertain and request a resync when the server loses, times out or fails to transfer a
 * subscription.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.common.config.PropertySet
import com.garvozo.ignition.common.model.values.BasicQualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.config.types.OpcTagGroupProperties.OpcRateMS
import com.garvozo.ignition.gateway.opc.OpcSubscriptionModel
import com.garvozo.ignition.gateway.opc.OpcSubscriptionNode
import com.garvozo.ignition.gateway.opcua.client.TimestampSource
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaTagGroupExtensionProperties.INCLUDE_TIMESTAMP_ONLY_CHANGES
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaTagGroupExtensionProperties.PUBLISHING_INTERVAL_MS
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaTagGroupExtensionProperties.QUEUE_SIZE
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaTagGroupExtensionProperties.SAMPLING_INTERVAL_MS
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.util.debug
import com.garvozo.ignition.gateway.opcua.util.info
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.garvozo.ignition.gateway.opcua.util.trace
import com.garvozo.ignition.gateway.opcua.util.warn
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.function.Predicate
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.client.SessionActivityListener
import org.eclipse.milo.opcua.sdk.client.UaSession
import org.eclipse.milo.opcua.sdk.client.subscriptions.MonitoredItemServiceOperationResult
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaMonitoredItem
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaMonitoredItem.newDataItem
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaSubscription
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaExceptionStatus
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint
import org.eclipse.milo.opcua.stack.core.types.enumerated.DataChangeTrigger
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode
import org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest
import org.eclipse.milo.opcua.stack.core.types.structured.DataChangeFilter
import org.eclipse.milo.opcua.stack.core.util.Lazy
import org.eclipse.milo.opcua.stack.core.util.TaskQueue
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Must be started with startup() before shutdown(), and all group state is read and written only
 * from tasks on taskQueue.
 */
internal class OpcUaSubscriptionManager(
    val client: OpcUaClient,
    val connectionName: String,
    val timestampSource: TimestampSource,
    val subscriptionModel: OpcSubscriptionModel
) : Lifecycle {

    /**
     * Every log line from this logger carries the connection name as context.
     */
    private val logger: Logger =
        LoggerFactory.getLogger(javaClass).toFixedContextLogger("connection-name" to connectionName)

    /**
     * Assigned only in startup(), so calling shutdown() first fails when this lateinit field is
     * read.
     */
    private lateinit var modelChangeListener: OpcSubscriptionModel.ModelChangeListener
    private var sessionListener = SessionListener()
    /**
     * One entry per tag group, keyed by group name; entries marked deleted stay here until the
     * next synchronize pass removes them.
     */
    private val groups: MutableMap<String, IgnitionGroupSubscription>
    /**
     * Non-null while a model-change pass is scheduled, so a burst of model events leads to a
     * single pass.
     */
    private var modelChangeFuture: ScheduledFuture<*>? = null
    /**
     * Non-null while a retry pass is scheduled after a synchronize pass that did not fully
     * succeed.
     */
    private var synchronizeFailedFuture: ScheduledFuture<*>? = null
    /**
     * Time of the end of the last synchronize pass; -1 until the first pass has run.
     */
    private var lastSyncNanos: Long = -1
    /**
     * Runs submitted tasks one at a time on the shared executor, so model events, session events,
     * synchronize passes and detail queries never touch groups at once.
     */
    private val taskQueue = TaskQueue(OpcUa.SHARED_EXECUTOR)

    init {
        groups = mutableMapOf()
    }

    /**
     * Model events reach OpcModelChangeListener only through DelegatingModelChangeListener, which
     * re-posts each one onto taskQueue.
     */
    override fun startup() {
        modelChangeListener =
            DelegatingModelChangeListener(OpcModelChangeListener(), taskQueue).also {
                subscriptionModel.addModelChangeListener(connectionName, it)
            }
        client.addSessionActivityListener(sessionListener)
    }

    /**
     * Listeners are detached before pending passes are cancelled and the queue is shut down, so no
     * new pass is scheduled during teardown.
     */
    override fun shutdown() {
        subscriptionModel.removeModelChangeListener(connectionName, modelChangeListener)
        client.removeSessionActivityListener(sessionListener)

        modelChangeFuture?.cancel(false)
        modelChangeFuture = null

        synchronizeFailedFuture?.cancel(false)
        synchronizeFailedFuture = null

        taskQueue.shutdown(true)
    }

    /**
     * Reconciles every group with the server in a fixed order: subscriptions are created, deleted
     * and modified, then monitored items are deleted, modified and created. Failures are logged
     * and clear the synchronized flag rather than stopping the pass. That flag decides whether the
     * pending retry is cancelled or a new one is scheduled.
     */
    private fun synchronize(syncType: SyncType) {
        // Starts true and is cleared by any failure or by any group whose subscription is not yet
        // on the server.
        var synchronized = true

        // A live group with no subscription object gets one here; groups marked deleted never get
        // a new one.
        groups.values.forEach { group ->
            if (group.subscription == null && !group.deleted) {
                // The listener is bound to this group, so its callbacks can update the group's
                // node qualities.
                group.subscription = OpcUaSubscription(client).apply {
                    publishingInterval = group.properties.publishingInterval
                    subscriptionListener = OpcUaSubscriptionListener(client, group)
                }
            }
            // Only a subscription still in INITIAL state is created; a failed create leaves it
            // INITIAL, so the next pass tries again.
            if (group.subscription?.syncState == OpcUaSubscription.SyncState.INITIAL) {
                try {
                    group.subscription?.create()
                } catch (e: Exception) {
                    logger.debug(mdcList(group)) { "synchronize(): subscription creation failure: ${e.message}" }
                    synchronized = false
                }
            }
        }

        // filterValues returns a new map, so removing entries from groups inside this loop is
        // allowed. An entry is removed before its delete() call, so a failed delete is only logged
        // and the group is gone from later passes.
        groups.filterValues { it.deleted }.forEach { (name, group) ->
            groups.remove(name)
            try {
                group.subscription?.delete()
            } catch (e: Exception) {
                logger.debug(mdcList(group)) { "synchronize(): subscription deletion failure: ${e.message}" }
                synchronized = false
            }
        }

        // Picks out groups whose configured publishing interval differs from the one on their
        // subscription object, including groups with no subscription object at all.
        groups.values
            .filter { it.subscription?.publishingInterval != it.properties.publishingInterval }
            .forEach { group ->
                group.subscription?.publishingInterval = group.properties.publishingInterval
                // A subscription not yet on the server only gets the new value stored locally and
                // counts the pass as unsynchronized.
                if (!group.subscriptionExistsOnServer) {
                    synchronized = false
                } else {
                    try {
                        group.subscription?.modify()
                    } catch (e: Exception) {
                        logger.debug(mdcList(group)) { "synchronize(): subscription modification failure: ${e.message}" }
                        synchronized = false
                    }
                }
            }

        // Monitored-item work is done only for groups whose subscription exists on the server; the
        // others leave the pass unsynchronized, so a retry follows.
        groups.values.forEach { group ->
            if (!group.subscriptionExistsOnServer) {
                synchronized = false
            } else {
                // Removals are first staged on the subscription for node items marked deleted, and
                // the node items are then dropped from the group; the staged removals are sent
                // later by deleteMonitoredItems().
                group.nodeItems.filter { it.deleted }.forEach { nodeItem ->
                    nodeItem.monitoredItem?.let { group.subscription?.removeMonitoredItem(it) }
                }
                group.nodeItems.removeAll(DeletedNodeItemPredicate)

                // Sampling interval, queue size and filter are set only when they differ from the
                // group properties, and the changes are sent later by modifyMonitoredItems().
                group.nodeItems.mapNotNull { it.monitoredItem }.forEach {
                    if (it.samplingInterval != group.properties.samplingInterval) {
                        it.samplingInterval = group.properties.samplingInterval
                    }
                    if (it.queueSize.toInt() != group.properties.queueSize) {
                        it.queueSize = uint(group.properties.queueSize)
                    }
                    // Timestamp-only changes are reported through a StatusValueTimestamp
                    // data-change filter with zero deadband; turning the option off clears the
                    // filter.
                    if (it.filter == null && group.properties.includeTimestampOnlyChanges) {
                        it.filter = DataChangeFilter(
                            DataChangeTrigger.StatusValueTimestamp,
                            uint(0),
                            0.0
                        )
                    }
                    if (it.filter != null && !group.properties.includeTimestampOnlyChanges) {
                        it.filter = null
                    }
                }

                // Node items without a monitored item are new or were reset. Their node id is
                // resolved with a blocking call on this queue thread, and the new item is staged
                // for creation with the group's current settings.
                group.nodeItems.filter { it.monitoredItem == null }.forEach { nodeItem ->
                    val nodeId = runBlocking(
                        block = ResolveNodeIdTask(nodeItem, this@OpcUaSubscriptionManager)
                    )!!
                    val item = newDataItem(nodeId).apply {
                        samplingInterval = group.properties.samplingInterval
                        queueSize = uint(group.properties.queueSize)
                        filter = if (group.properties.includeTimestampOnlyChanges) {
                            DataChangeFilter(DataChangeTrigger.StatusValueTimestamp, uint(0), 0.0)
                        } else null
                    }
                    nodeItem.monitoredItem = item
                    // The back-reference lets data callbacks and create results find the node item
                    // to update.
                    item.setUserObject(nodeItem)
                    group.subscription?.addMonitoredItem(item)
                }

                // Sends the staged removals. Any bad result clears the flag, and an invalid
                // subscription id starts a rebuild of the group.
                var result = group.subscription?.deleteMonitoredItems() ?: listOf()
                if (result.any { !it.isGood }) {
                    synchronized = false
                    checkForInvalidSubscription(result, group)
                }
                if (logger.isDebugEnabled) {
                    result.forEach {
                        logger.debug(mdcList(group, it)) {
                            "synchronize(): delete serviceResult=${it.serviceResult()}, operationResult=${it.operationResult()}"
                        }
                    }
                }

                // Sends the staged parameter changes, with the same failure handling as the delete
                // step.
                result = group.subscription?.modifyMonitoredItems() ?: listOf()
                if (result.any { !it.isGood }) {
                    synchronized = false
                    checkForInvalidSubscription(result, group)
                }
                if (logger.isDebugEnabled) {
                    result.forEach {
                        logger.debug(mdcList(group, it)) {
                            "synchronize(): modify serviceResult=${it.serviceResult()}, operationResult=${it.operationResult()}"
                        }
                    }
                }

                // A model-change pass creates only items with no create result yet. A retry pass
                // matches every item, so items whose earlier create failed are tried again.
                val predicate = when (syncType) {
                    SyncType.MODEL_CHANGE ->
                        // only create items that have not yet been attempted
                        java.util.function.Predicate { monitoredItem: OpcUaMonitoredItem ->
                            monitoredItem.createResult.isEmpty
                        }
                    SyncType.SYNCHRONIZE_FAILED -> Predicate { _: OpcUaMonitoredItem -> true }
                }
                result = group.subscription?.createMonitoredItems(predicate) ?: listOf()

                // The flag stays true only if the group has a subscription and none of its
                // monitored items is still INITIAL after the create call.
                synchronized = synchronized && (group.subscription?.monitoredItems?.none {
                    it.syncState == OpcUaMonitoredItem.SyncState.INITIAL
                } ?: false)

                if (result.any { !it.isGood }) {
                    synchronized = false
                    checkForInvalidSubscription(result, group)
                }
                // Each create result is passed, with its node item, to CreateFailureQualityAction;
                // items whose user object is not a node item are skipped.
                result.forEach { serviceResult ->
                    serviceResult.monitoredItem()
                        .userObject
                        .map { it as? IgnitionSubscriptionNodeItem }
                        .ifPresent(CreateFailureQualityAction(serviceResult))
                    if (logger.isDebugEnabled) {
                        logger.debug(mdcList(group, serviceResult)) {
                            "synchronize(): create serviceResult=${serviceResult.serviceResult()}, operationResult=${serviceResult.operationResult()}"
                        }
                    }
                }
            }
        }
        // Success cancels any pending retry. A failure schedules a retry only if none is pending,
        // so repeated failures do not stack timers.
        if (synchronized) {
            logger.debug("synchronize(): success")
            synchronizeFailedFuture?.cancel(false)
            synchronizeFailedFuture = null
        } else if (synchronizeFailedFuture == null) {
            synchronizeFailedFuture = scheduleSynchronizeFailedFuture(SYNC_FAILED_DELAY_MILLIS)
        }
        // Set after every pass, whether it succeeded or not; the retry timer reads it to space
        // passes at least SYNC_FAILED_DELAY_MILLIS apart.
        lastSyncNanos = System.nanoTime()
    }

    /**
     * The timer fires on the scheduled executor but does its work on taskQueue. If another pass
     * ran in the meantime, it reschedules for the remaining time. Example: a model-change pass
     * 3000 ms before the timer fires gives 3000 < 10000, so the timer is set again for 7000 ms.
     */
    private fun scheduleSynchronizeFailedFuture(delayMillis: Long): ScheduledFuture<*> {
        return OpcUa.SHARED_SCHEDULED_EXECUTOR.schedule(
            {
                taskQueue.execute {
                    val millisSinceLastSync = TimeUnit.NANOSECONDS.toMillis(
                        System.nanoTime() - lastSyncNanos
                    )
                    if (millisSinceLastSync >= SYNC_FAILED_DELAY_MILLIS) {
                        synchronizeFailedFuture = null
                        synchronize(SyncType.SYNCHRONIZE_FAILED)
                    } else {
                        synchronizeFailedFuture = scheduleSynchronizeFailedFuture(
                            SYNC_FAILED_DELAY_MILLIS - millisSinceLastSync
                        )
                    }
                }
            },
            delayMillis,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * A Bad_SubscriptionIdInvalid service result means the server no longer knows this
     * subscription. The subscription object is reset and dropped, and every node item loses its
     * monitored item, so the next pass builds both again.
     */
    private fun checkForInvalidSubscription(
        results: List<MonitoredItemServiceOperationResult>,
        group: IgnitionGroupSubscription
    ) {
        if (results.any { it.serviceResult().value == StatusCodes.Bad_SubscriptionIdInvalid }) {
            logger.warn(mdcList(group)) { "synchronize(): Bad_SubscriptionIdInvalid, cleaning up" }
            group.subscription?.reset()
            group.subscription = null
            group.nodeItems.forEach { it.monitoredItem = null }
        }
    }

    /**
     * Any number of calls within 500 ms lead to one MODEL_CHANGE pass; the field is cleared on the
     * queue just before the pass runs, so events after that point schedule a new one.
     */
    private fun maybeScheduleModelChangeSynchronize() {
        if (modelChangeFuture == null) {
            modelChangeFuture = OpcUa.SHARED_SCHEDULED_EXECUTOR.schedule(
                {
                    taskQueue.execute {
                        modelChangeFuture = null
                        synchronize(SyncType.MODEL_CHANGE)
                    }
                },
                MODEL_CHANGE_SYNC_DELAY_MILLIS,
                TimeUnit.MILLISECONDS
            )
        }
    }

    /**
     * Entries are lambdas, so their values are only computed if the logger actually builds the
     * message; the subscription id entry is present only once the server has assigned an id.
     */
    private fun mdcList(group: IgnitionGroupSubscription): List<() -> Pair<String, String>> =
        buildList {
            add { "subscription-name" to group.mdcValue() }
            group.subscription?.mdcValue()?.let { add(GroupSubscriptionIdMdcEntry(it)) }
        }

    /**
     * Same as the group form, with the monitored item's node id added first.
     */
    private fun mdcList(
        group: IgnitionGroupSubscription,
        result: MonitoredItemServiceOperationResult
    ): List<() -> Pair<String, String>> =
        buildList {
            add { "node-id" to result.monitoredItem().mdcValue() }
            add { "subscription-name" to group.mdcValue() }
            group.subscription?.mdcValue()?.let { add(ResultSubscriptionIdMdcEntry(it)) }
        }

    /**
     * Used from subscription callbacks, where the subscription passed in is used for the id
     * instead of the group's field.
     */
    private fun mdcList(
        group: IgnitionGroupSubscription,
        item: OpcUaMonitoredItem,
        subscription: OpcUaSubscription
    ): List<() -> Pair<String, String>> =
        buildList {
            add { "node-id" to item.mdcValue() }
            add { "subscription-name" to group.mdcValue() }
            subscription.mdcValue()?.let { add(ItemSubscriptionIdMdcEntry(it)) }
        }

    /**
     * The node id in parseable string form.
     */
    private fun OpcUaMonitoredItem.mdcValue(): String = readValueId.nodeId.toParseableString()
    /**
     * Null when there is no subscription or no id has been assigned yet.
     */
    private fun OpcUaSubscription?.mdcValue(): String? = this?.subscriptionId?.orElse(null)?.toString()
    internal fun IgnitionGroupSubscription.mdcValue(): String = name

    /**
     * Runs the read on taskQueue with elevated priority and blocks the caller on the result. It
     * must not be called from a task already running on taskQueue, since get() would wait on a
     * task queued behind the current one. Groups without a subscription object are left out.
     */
    fun getSubscriptionDetails(): List<SubscriptionDetails> {
        val future = CompletableFuture<List<SubscriptionDetails>>()
        taskQueue.execute(object : TaskQueue.Task {
            override fun execute() {
                future.complete(
                    groups.values.mapNotNull { group ->
                        group.subscription?.let { subscription ->
                            SubscriptionDetails(
                                name = group.name,
                                subscriptionId = subscription.subscriptionId?.orElse(null),
                                tagGroupRate = group.properties.tagGroupRate,
                                publishingInterval = subscription.publishingInterval,
                                revisedPublishingInterval = subscription.revisedPublishingInterval?.orElse(null),
                                nodeCount = group.nodeItems.size
                            )
                        }
                    }
                )
            }

            override fun getPriority(): TaskQueue.TaskPriority = TaskQueue.TaskPriority.ELEVATED
        })
        return future.get()
    }

    /**
     * Blocking read on taskQueue like getSubscriptionDetails. An unknown name gives an empty list,
     * node items with no monitored item are left out, and an item never created reports
     * StatusCode.BAD.
     */
    fun getNodeDetails(subscriptionName: String): List<NodeDetails> {
        val future = CompletableFuture<List<NodeDetails>>()
        taskQueue.execute(object : TaskQueue.Task {
            override fun execute() {
                future.complete(
                    groups[subscriptionName]?.nodeItems?.mapNotNull { nodeItem ->
                        nodeItem.monitoredItem?.let { monitoredItem ->
                            NodeDetails(
                                nodeId = monitoredItem.mdcValue(),
                                createStatusCode = monitoredItem.createResult.orElse(StatusCode.BAD),
                                clientHandle = monitoredItem.clientHandle.orElse(null),
                                samplingInterval = monitoredItem.samplingInterval,
                                revisedSamplingInterval = monitoredItem.revisedSamplingInterval.orElse(null),
                                queueSize = monitoredItem.queueSize,
                                revisedQueueSize = monitoredItem.revisedQueueSize.orElse(null)
                            )
                        }
                    } ?: listOf()
                )
            }

            override fun getPriority(): TaskQueue.TaskPriority = TaskQueue.TaskPriority.ELEVATED
        })
        return future.get()
    }

    /**
     * Applies model events to groups and schedules a model-change pass. It is only reached through
     * DelegatingModelChangeListener, so every call runs on taskQueue.
     */
    internal inner class OpcModelChangeListener : OpcSubscriptionModel.ModelChangeListener {

        override fun onSubscriptionCreated(subscriptionName: String, properties: PropertySet) {
            logger.debug("onSubscriptionCreated(): subscriptionName=$subscriptionName, properties=$properties")
            // A group recreated before its deletion was synchronized is revived in place, keeping
            // its subscription and node items and taking the new properties.
            if (groups.containsKey(subscriptionName)) {
                groups[subscriptionName]?.deleted = false
                groups[subscriptionName]?.properties = properties.getSubscriptionProperties()
            } else {
                groups[subscriptionName] = IgnitionGroupSubscription(
                    name = subscriptionName,
                    properties = properties.getSubscriptionProperties()
                )
            }
            maybeScheduleModelChangeSynchronize()
        }

        /**
         * Events for an unknown group only schedule a pass; the new properties are applied at that
         * pass.
         */
        override fun onSubscriptionModified(subscriptionName: String, properties: PropertySet) {
            groups[subscriptionName]?.properties = properties.getSubscriptionProperties()
            maybeScheduleModelChangeSynchronize()
        }

        /**
         * The group is only marked here; its subscription is deleted and the entry removed during
         * the next synchronize pass.
         */
        override fun onSubscriptionDeleted(subscriptionName: String) {
            logger.debug("onSubscriptionDeleted(): subscriptionName=$subscriptionName")
            groups[subscriptionName]?.deleted = true
            maybeScheduleModelChangeSynchronize()
        }

        /**
         * Node items are plain objects compared by identity, so each call adds new items even for
         * nodes already present; events for an unknown group are ignored.
         */
        override fun onNodesCreated(subscriptionName: String, nodes: List<OpcSubscriptionNode>) {
            logger.debug("onNodesCreated(): subscriptionName=$subscriptionName, nodes.size=${nodes.size}")
            val nodeItems = nodes.map(::IgnitionSubscriptionNodeItem)
            groups[subscriptionName]?.nodeItems?.addAll(nodeItems)
            maybeScheduleModelChangeSynchronize()
        }

        /**
         * No item state changes here; the scheduled pass reapplies group settings to existing
         * items.
         */
        override fun onNodesModified(subscriptionName: String, nodes: List<OpcSubscriptionNode>) {
            logger.debug("onNodesModified(): subscriptionName=$subscriptionName, nodes.size=${nodes.size}")
            maybeScheduleModelChangeSynchronize()
        }

        /**
         * Node items are matched by equality of their node with the deleted nodes and only marked;
         * removal from the server and from the set happens in synchronize.
         */
        override fun onNodesDeleted(subscriptionName: String, nodes: List<OpcSubscriptionNode>) {
            logger.debug("onNodesDeleted(): subscriptionName=$subscriptionName, nodes.size=${nodes.size}")
            groups[subscriptionName]?.nodeItems?.filter { nodes.contains(it.node) }?.forEach {
                it.deleted = true
            }
            maybeScheduleModelChangeSynchronize()
        }

        // a negative interval means "derive from the tag group rate", kept within 1..5000 ms
        private fun Double.coercePublishingInterval(rate: Int): Double =
            if (this < 0.0) (rate / 2.0).coerceAtLeast(1.0).coerceAtMost(5000.0) else this

        /**
         * Builds group properties with defaults: 1000 ms rate and queue size 1. A negative
         * sampling interval takes the rate, so rate 1000 gives 1000.0. A negative publishing
         * interval takes half the rate within 1..5000: rate 1000 gives 500.0, rate 1 gives 1.0 and
         * rate 20000 gives 5000.0.
         */
        private fun PropertySet.getSubscriptionProperties(): IgnitionGroupSubscription.TagGroupProperties =
            getNonNull(OpcRateMS, 1000).let { tagGroupRate ->
                IgnitionGroupSubscription.TagGroupProperties(
                    tagGroupRate = tagGroupRate,
                    queueSize = getNonNull(QUEUE_SIZE, 1),
                    samplingInterval = getNonNull(
                        SAMPLING_INTERVAL_MS,
                        -1.0
                    ).let { if (it < 0.0) tagGroupRate.toDouble() else it },
                    publishingInterval = getNonNull(
                        PUBLISHING_INTERVAL_MS,
                        -1.0
                    ).let { if (it < 0.0) it.coercePublishingInterval(tagGroupRate) else it },
                    includeTimestampOnlyChanges = getNonNull(
                        INCLUDE_TIMESTAMP_ONLY_CHANGES,
                        false
                    )
                )
            }

    }

    /**
     * Per-tag-group state. The subscription object, the deleted mark and the node items are
     * changed only on taskQueue, apart from reads from subscription callbacks.
     */
    internal class IgnitionGroupSubscription(
        val name: String,
        var properties: TagGroupProperties
    ) {
        /**
         * Set by a subscription-deleted event and cleared if the group is created again before the
         * next pass.
         */
        var deleted: Boolean = false
        /**
         * Null before the first pass, after an invalid-id cleanup and after a watchdog timeout.
         */
        var subscription: OpcUaSubscription? = null

        /**
         * Insertion-ordered, so node items are processed in the order they were added.
         */
        val nodeItems: MutableSet<IgnitionSubscriptionNodeItem> = LinkedHashSet()

        /**
         * False when there is no subscription object or when it has not been created on the server
         * yet.
         */
        val subscriptionExistsOnServer: Boolean
            get() = subscription?.let { it.syncState != OpcUaSubscription.SyncState.INITIAL } ?: false

        data class TagGroupProperties(
            val tagGroupRate: Int,
            val queueSize: Int,
            val samplingInterval: Double,
            val publishingInterval: Double,
            val includeTimestampOnlyChanges: Boolean
        )
    }

    /**
     * Links a model node to its monitored item; the item is null until a pass creates one and
     * after any reset.
     */
    internal class IgnitionSubscriptionNodeItem(val node: OpcSubscriptionNode) {
        var deleted = false
        var monitoredItem: OpcUaMonitoredItem? = null
    }

    /**
     * Each session callback is re-posted onto taskQueue so it can read groups safely.
     */
    internal inner class SessionListener : SessionActivityListener {

        override fun onSessionActive(session: UaSession?) {
            taskQueue.execute {
                handleSessionActive()
            }
        }

        override fun onSessionInactive(session: UaSession) {
            taskQueue.execute {
                handleSessionInactive()
            }
        }

        /**
         * For every subscription with a server id, requests ResendData in one batched call;
         * results are matched to ids by position. A failed resend toggles the subscription's items
         * to Disabled and back to Reporting. A failure of the whole call is only logged.
         */
        private fun handleSessionActive() {
            val subscriptionIds = groups.values.mapNotNull { group ->
                group.subscription?.subscriptionId?.orElse(null)
            }
            if (subscriptionIds.isNotEmpty()) {
                try {
                    client.call(
                        subscriptionIds.map { id ->
                            CallMethodRequest(
                                NodeIds.Server,
                                NodeIds.Server_ResendData,
                                arrayOf(Variant(id))
                            )
                        }
                    ).results?.forEachIndexed { i, result ->
                        if (!result.statusCode.isGood) {
                            logger.warn("onSessionActive(): ResendData operation failure: id=${subscriptionIds[i]}, result=${result.statusCode}")
                            // Finds the group owning the failed id, so its monitored items can be
                            // toggled.
                            groups.values.firstOrNull {
                                it.subscription?.subscriptionId?.orElse(null) == subscriptionIds[i]
                            }?.subscription?.let { subscription ->
                                try {
                                    // Disabling and then re-enabling reporting is used here to
                                    // make the server report the items' values again.
                                    subscription.setMonitoringMode(
                                        MonitoringMode.Disabled,
                                        subscription.monitoredItems
                                    )
                                    subscription.setMonitoringMode(
                                        MonitoringMode.Reporting,
                                        subscription.monitoredItems
                                    )
                                } catch (e: Exception) {
                                    logger.warn(
                                        "onSessionActive(): SetMonitoringMode failure: id=${subscriptionIds[i]}",
                                        e
                                    )
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    logger.warn("onSessionActive(): ResendData service failure: ${e.message}", e)
                }
            }
        }

        /**
         * Marks every node Uncertain_LastKnownValue, keeping the value. The update is queued on
         * the subscription's delivery queue rather than applied directly; groups without a
         * subscription object are skipped.
         */
        private fun handleSessionInactive() {
            groups.values.forEach { group ->
                group.subscription?.deliveryQueue?.execute {
                    group.nodeItems.forEach { nodeItem ->
                        nodeItem.node.setQuality(QualityCode.Uncertain_LastKnownValue)
                    }
                }
            }
        }

    }

    /**
     * Receives callbacks for one group's subscription and turns data and failures into node values
     * or qualities.
     */
    internal inner class OpcUaSubscriptionListener(
        private val client: OpcUaClient,
        private val group: IgnitionGroupSubscription
    ) : OpcUaSubscription.SubscriptionListener {

        // MDC entries are built once on first use and reused for every log call
        private val mdc: Lazy<List<() -> Pair<String, String>>> = Lazy()

        /**
         * Items and values are paired by position. A conversion failure gives a null value whose
         * quality comes from the failure's status code, or BAD if it carries none.
         */
        override fun onDataReceived(
            subscription: OpcUaSubscription,
            items: List<OpcUaMonitoredItem>,
            values: List<DataValue>
        ) {
            logger.debug(mdcList(subscription)) { "onDataReceived(): ${items.size} items/values" }
            items.zip(values).forEach { (item, value) ->
                val qv = com.garvozo.ignition.gateway.opcua.util.ktx.DataValue.toQualifiedValue(
                    value,
                    client.dynamicEncodingContext,
                    timestampSource
                ).getOrElse { e ->
                    if (logger.isDebugEnabled) {
                        val itemMdc = mdcList(group, item, subscription)
                        logger.debug(itemMdc, e) { "onDataReceived(): value conversion failure" }
                    }
                    val statusCode = UaExceptionStatus.extract(e)
                        .map(DataReceivedStatusCode)
                        .orElse(StatusCode.BAD)
                    BasicQualifiedValue(
                        null,
                        com.garvozo.ignition.gateway.opcua.util.ktx.StatusCode.toQualityCode(statusCode)
                    )
                }
                if (logger.isTraceEnabled) {
                    val itemMdc = mdcList(group, item, subscription)
                    logger.trace(itemMdc) { "onDataReceived(): $qv" }
                }
                (item.userObject.orElse(null) as? IgnitionSubscriptionNodeItem)?.apply {
                    // A value is written when its status is good or it carries a value. Otherwise
                    // only the quality changes: a Bad status with a null value keeps the last
                    // value and updates the quality.
                    if (value.statusCode.isGood || value.value.isNotNull) {
                        this.node.setValue(qv)
                    } else {
                        this.node.setQuality(qv.quality)
                    }
                }
            }
        }

        override fun onKeepAliveReceived(subscription: OpcUaSubscription) {
            logger.debug(mdcList(subscription)) { "onKeepAliveReceived()" }
        }

        /**
         * Asks the server to resend this subscription's data. If that fails, every node goes
         * Uncertain_LastKnownValue and the items are toggled Disabled then Reporting to get fresh
         * values.
         */
        override fun onNotificationDataLost(subscription: OpcUaSubscription) {
            logger.debug(mdcList(subscription)) { "onNotificationDataLost()" }
            val resendDataSuccess = try {
                val status = client.call(
                    listOf(
                        CallMethodRequest(
                            NodeIds.Server,
                            NodeIds.Server_ResendData,
                            arrayOf(Variant(subscription.subscriptionId.orElseThrow()))
                        )
                    )
                ).results!![0].statusCode
                if (status.isGood) {
                    logger.debug(mdcList(subscription)) { "onNotificationDataLost(): ResendData success" }
                    true
                } else {
                    logger.warn(mdcList(subscription)) { "onNotificationDataLost(): ResendData failure: $status" }
                    false
                }
            } catch (e: Exception) {
                logger.warn(mdcList(subscription), e) { "onNotificationDataLost(): ResendData failure: ${e.message}" }
                false
            }
            if (!resendDataSuccess) {
                group.nodeItems.forEach {
                    it.node.setQuality(QualityCode.Uncertain_LastKnownValue)
                }
                try {
                    subscription.setMonitoringMode(MonitoringMode.Disabled, subscription.monitoredItems)
                    subscription.setMonitoringMode(MonitoringMode.Reporting, subscription.monitoredItems)
                } catch (e: Exception) {
                    logger.warn(mdcList(subscription), e) { "onNotificationDataLost(): SetMonitoringMode failure" }
                }
            }
        }

        /**
         * Quality is marked at once. Deleting the subscription and clearing node items is queued
         * on taskQueue, and a model-change pass is then scheduled to rebuild the subscription.
         */
        override fun onWatchdogTimerElapsed(subscription: OpcUaSubscription) {
            logger.warn(mdcList(subscription)) { "onWatchdogTimerElapsed()" }
            group.nodeItems.forEach {
                it.node.setQuality(QualityCode.Uncertain_LastKnownValue)
            }
            taskQueue.execute {
                try {
                    subscription.delete()
                } catch (e: Exception) {
                    logger.warn(mdcList(subscription), e) { "onWatchdogTimerElapsed(): subscription deletion failure" }
                    // If the delete fails, the local subscription object is still reset before it
                    // is dropped.
                    group.subscription?.reset()
                }
                group.subscription = null
                group.nodeItems.forEach {
                    it.monitoredItem = null
                }
                maybeScheduleModelChangeSynchronize()
            }
        }

        /**
         * Only Bad_Timeout changes quality and schedules a rebuild pass; other statuses are only
         * logged. Scheduling goes through taskQueue because modelChangeFuture is owned by the
         * queue.
         */
        override fun onStatusChanged(subscription: OpcUaSubscription, status: StatusCode) {
            logger.warn(mdcList(subscription)) { "onStatusChanged(): status=$status" }
            if (status.value == StatusCodes.Bad_Timeout) {
                group.nodeItems.forEach {
                    it.node.setQuality(QualityCode.Uncertain_LastKnownValue)
                }
                taskQueue.execute {
                    maybeScheduleModelChangeSynchronize()
                }
            }
        }

        /**
         * Schedules a pass through taskQueue without changing node quality.
         */
        override fun onTransferFailed(subscription: OpcUaSubscription, status: StatusCode) {
            logger.info(mdcList(subscription)) { "onTransferFailed(): status=$status" }
            taskQueue.execute {
                maybeScheduleModelChangeSynchronize()
            }
        }

        /**
         * Built once, on the first log call. Whatever subscription id exists at that moment is
         * used by all later logs from this listener.
         */
        private fun mdcList(subscription: OpcUaSubscription): List<() -> Pair<String, String>> =
            mdc.get {
                buildList {
                    add(
                        ListenerSubscriptionNameMdcEntry(
                            this@OpcUaSubscriptionManager,
                            this@OpcUaSubscriptionListener
                        )
                    )
                    subscription.mdcValue()?.let {
                        add(ListenerSubscriptionIdMdcEntry(it))
                    }
                }
            }

    }

    /**
     * MODEL_CHANGE passes create only items never attempted; SYNCHRONIZE_FAILED passes try again
     * for every item.
     */
    private enum class SyncType {
        MODEL_CHANGE,
        SYNCHRONIZE_FAILED
    }

    /**
     * Retry spacing of 10 s after a failed pass, and a 500 ms delay that gathers model events into
     * one pass.
     */
    companion object {
        private const val SYNC_FAILED_DELAY_MILLIS: Long = 10 * 1000
        private const val MODEL_CHANGE_SYNC_DELAY_MILLIS: Long = 500
    }

    /**
     * Forwards each model event unchanged to the wrapped listener as a task on taskQueue, so event
     * handling never runs concurrently with synchronize passes or session handling.
     */
    private class DelegatingModelChangeListener(
        private val listener: OpcSubscriptionModel.ModelChangeListener,
        private val taskQueue: TaskQueue
    ) : OpcSubscriptionModel.ModelChangeListener {
        override fun onSubscriptionCreated(subscriptionName: String?, properties: PropertySet?) {
            taskQueue.execute { listener.onSubscriptionCreated(subscriptionName, properties) }
        }

        override fun onSubscriptionModified(subscriptionName: String?, properties: PropertySet?) {
            taskQueue.execute { listener.onSubscriptionModified(subscriptionName, properties) }
        }

        override fun onSubscriptionDeleted(subscriptionName: String?) {
            taskQueue.execute { listener.onSubscriptionDeleted(subscriptionName) }
        }

        override fun onNodesCreated(subscriptionName: String?, nodes: List<OpcSubscriptionNode>?) {
            taskQueue.execute { listener.onNodesCreated(subscriptionName, nodes) }
        }

        override fun onNodesModified(subscriptionName: String?, nodes: List<OpcSubscriptionNode>?) {
            taskQueue.execute { listener.onNodesModified(subscriptionName, nodes) }
        }

        override fun onNodesDeleted(subscriptionName: String?, nodes: List<OpcSubscriptionNode>?) {
            taskQueue.execute { listener.onNodesDeleted(subscriptionName, nodes) }
        }
    }

}
