/*
 * Keeps one OPC UA subscription on the server for each tag group in an OpcSubscriptionModel and
 * one monitored item for each node in that group, and delivers the values it receives to those
 * nodes. Model-change callbacks and session events are handed to a single TaskQueue, which
 * serializes them with the mutation of the groups map. Each change only marks state, such as a new
 * group, a deleted flag or new node items, and arms a 500 ms debounce. When the debounce fires,
 * synchronize() reconciles the local state with the server in one pass. A failed pass arms a 10 s
 * retry that repeats until a pass succeeds, and subscription listeners react to data loss,
 * timeouts and watchdog expiry by degrading node quality and forcing resynchronization.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.google.common.collect.Lists
import com.google.common.collect.Sets
import com.garvozo.ignition.common.config.PropertySet
import com.garvozo.ignition.common.model.values.BasicQualifiedValue
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.config.types.OpcTagGroupProperties
import com.garvozo.ignition.gateway.opc.OpcSubscriptionModel
import com.garvozo.ignition.gateway.opc.OpcSubscriptionNode
import com.garvozo.ignition.gateway.opcua.client.TimestampSource
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.util.debug
import com.garvozo.ignition.gateway.opcua.util.info
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.garvozo.ignition.gateway.opcua.util.trace
import com.garvozo.ignition.gateway.opcua.util.warn
import com.garvozo.ignition.gateway.opcua.util.ktx.DataValue as DataValueExt
import com.garvozo.ignition.gateway.opcua.util.ktx.StatusCode as StatusCodeExt
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.client.SessionActivityListener
import org.eclipse.milo.opcua.sdk.client.UaSession
import org.eclipse.milo.opcua.sdk.client.subscriptions.MonitoredItemServiceOperationResult
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaMonitoredItem
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaSubscription
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaExceptionStatus
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.enumerated.DataChangeTrigger
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode
import org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest
import org.eclipse.milo.opcua.stack.core.types.structured.CallMethodResult
import org.eclipse.milo.opcua.stack.core.types.structured.DataChangeFilter
import org.eclipse.milo.opcua.stack.core.util.Lazy
import org.eclipse.milo.opcua.stack.core.util.TaskQueue
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Lifecycle object: startup() must run before shutdown(), because shutdown() reads the lateinit
 * modelChangeListener and would throw if it was never assigned. All reconciliation state lives in
 * this instance and is touched from tasks on taskQueue.
 */
class OpcUaSubscriptionManager(
    val client: OpcUaClient,
    val connectionName: String,
    val timestampSource: TimestampSource,
    val subscriptionModel: OpcSubscriptionModel,
) : Lifecycle {

    /**
     * Every log line carries the connection name as fixed context, so messages from several
     * connections sharing this class can be told apart.
     */
    private val logger: Logger = LoggerFactory.getLogger(javaClass).toFixedContextLogger(
        "connection-name" to connectionName,
    )

    /**
     * Assigned in startup(), so it is uninitialized until then.
     */
    private lateinit var modelChangeListener: OpcSubscriptionModel.ModelChangeListener
    private var sessionListener: SessionListener = SessionListener()

    /**
     * Groups keyed by tag group name, held in a plain map. Model callbacks, syncs and session
     * handling reach it only through taskQueue tasks, which run one at a time.
     */
    private val groups: MutableMap<String, IgnitionGroupSubscription> = mutableMapOf()
    /**
     * Pending debounced model-change sync. While non-null, further model events do not schedule
     * another sync.
     */
    private var modelChangeFuture: ScheduledFuture<*>? = null
    /**
     * Pending retry after a failed sync. At most one is kept, and a successful sync cancels it.
     */
    private var synchronizeFailedFuture: ScheduledFuture<*>? = null
    /**
     * Time of the last completed synchronize(), used by the retry task to push itself back when a
     * sync ran recently.
     */
    private var lastSyncNanos: Long = -1L
    /**
     * Server subscription ids whose delete failed after a watchdog expiry. The set is concurrent
     * because it is filled in watchdog handling and drained when the session becomes active.
     */
    private val orphanedSubscriptionIds: MutableSet<UInteger> = Sets.newConcurrentHashSet()

    /**
     * Serial queue on the shared executor: model events, scheduled syncs, session handling and
     * detail queries all run here in turn.
     */
    private val taskQueue = TaskQueue(OpcUa.SHARED_EXECUTOR)

    /**
     * Model changes are wrapped so each callback is re-posted to taskQueue instead of running on
     * the model's calling thread.
     */
    override fun startup() {
        modelChangeListener = DelegatingModelChangeListener(
            OpcModelChangeListener(),
            taskQueue,
        )
        subscriptionModel.addModelChangeListener(connectionName, modelChangeListener)
        client.addSessionActivityListener(sessionListener)
    }

    /**
     * Listeners are detached before the futures are cancelled, so no new sync gets scheduled
     * afterwards. cancel(false) lets a sync that is already running finish.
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
     * MODEL_CHANGE comes from the debounced model path. SYNCHRONIZE_FAILED comes from the retry
     * path and also retries monitored items that already have a create result.
     */
    private enum class SyncType {
        MODEL_CHANGE,
        SYNCHRONIZE_FAILED
    }

    /**
     * Reconciles groups with the server in phases: create subscriptions, drop deleted groups,
     * apply publishing intervals, then per group remove, update and add monitored items and push
     * delete, modify and create calls. Any phase failure only sets synchronizeFailed, so one pass
     * always visits every group, and the flag decides whether a retry is armed at the end.
     */
    private fun synchronize(syncType: SyncType) {
        var synchronizeFailed = false

        // First phase: every live group gets an OpcUaSubscription object, and any that is still
        // INITIAL (not yet on the server) is created now.
        groups.values.forEach { group ->
            if (group.subscription == null && !group.deleted) {
                // Built locally with the group's publishing interval and a listener bound to this
                // group. It reaches the server only through create() below.
                val subscription = OpcUaSubscription(client)
                subscription.publishingInterval = group.properties.publishingInterval
                subscription.setSubscriptionListener(OpcUaSubscriptionListener(subscription.client, group))
                group.subscription = subscription
            }
            val subscription = group.subscription
            if (subscription?.syncState == OpcUaSubscription.SyncState.INITIAL) {
                // A create failure leaves the subscription INITIAL, so the next pass tries
                // create() again.
                try {
                    group.subscription?.create()
                } catch (e: Exception) {
                    logger.debug(mdcList(group)) { "synchronize(): subscription creation failure: ${e.message}" }
                    synchronizeFailed = true
                }
            }
        }

        // filter() builds a copy, which makes removing from groups inside forEach safe. The group
        // leaves the map even if delete() throws; the failure only sets the retry flag.
        groups
            .filter { it.value.deleted }
            .forEach { (name, group) ->
                groups.remove(name)
                try {
                    group.subscription?.delete()
                } catch (e: Exception) {
                    logger.debug(mdcList(group)) { "synchronize(): subscription deletion failure: ${e.message}" }
                    synchronizeFailed = true
                }
            }

        // Third phase: a publishing interval that differs from the group properties is written to
        // the subscription. The server is only told through modify() when the subscription already
        // exists there; otherwise the pass is marked failed.
        groups.values.forEach { group ->
            if (group.subscription?.publishingInterval != group.properties.publishingInterval) {
                group.subscription?.publishingInterval = group.properties.publishingInterval
                if (group.subscriptionExistsOnServer) {
                    try {
                        group.subscription?.modify()
                    } catch (e: Exception) {
                        logger.debug(mdcList(group)) { "synchronize(): subscription modification failure: ${e.message}" }
                        synchronizeFailed = true
                    }
                } else {
                    synchronizeFailed = true
                }
            }
        }

        // Fourth phase, per group. Groups whose subscription is not yet on the server are skipped
        // and flagged, because monitored items need a server subscription.
        groups.values.forEach { group ->
            if (!group.subscriptionExistsOnServer) {
                synchronizeFailed = true
                return@forEach
            }

            // Monitored items of deleted nodes are detached from the subscription before the node
            // items are purged, because after removeAll they are no longer reachable.
            group.nodeItems
                .filter { it.deleted }
                .mapNotNull { it.monitoredItem }
                .forEach { group.subscription?.removeMonitoredItem(it) }
            group.nodeItems.removeAll(DeletedNodeItemPredicate)

            // Brings existing items in line with the group settings, touching only values that
            // differ. These local edits precede the modifyMonitoredItems call below.
            group.nodeItems.mapNotNull { it.monitoredItem }.forEach { monitoredItem ->
                if (monitoredItem.samplingInterval != group.properties.samplingInterval) {
                    monitoredItem.samplingInterval = group.properties.samplingInterval
                }
                if (monitoredItem.queueSize.toInt() != group.properties.queueSize) {
                    monitoredItem.queueSize = Unsigned.uint(group.properties.queueSize)
                }
                // Any non-null filter counts as the timestamp-change filter. It is added when
                // includeTimestampOnlyChanges is on and removed when off, so toggling the property
                // flips every existing item.
                if (monitoredItem.filter == null && group.properties.includeTimestampOnlyChanges) {
                    monitoredItem.filter = DataChangeFilter(
                        DataChangeTrigger.StatusValueTimestamp,
                        Unsigned.uint(0),
                        0.0,
                    )
                }
                if (monitoredItem.filter != null && !group.properties.includeTimestampOnlyChanges) {
                    monitoredItem.filter = null
                }
            }

            group.nodeItems.filter { it.monitoredItem == null }.forEach { nodeItem ->
                val nodeId: NodeId = runBlocking(block = ResolveNodeIdTask(nodeItem, this))!!
                val opcUaMonitoredItem = OpcUaMonitoredItem.newDataItem(nodeId)
                opcUaMonitoredItem.samplingInterval = group.properties.samplingInterval
                opcUaMonitoredItem.queueSize = Unsigned.uint(group.properties.queueSize)
                // DataChangeFilter with StatusValueTimestamp and deadband 0 reports a change in
                // status, value or source timestamp, including timestamp-only changes.
                opcUaMonitoredItem.filter = if (group.properties.includeTimestampOnlyChanges) {
                    DataChangeFilter(
                        DataChangeTrigger.StatusValueTimestamp,
                        Unsigned.uint(0),
                        0.0,
                    )
                } else {
                    null
                }

                nodeItem.monitoredItem = opcUaMonitoredItem

                // The node item is stored as the user object so data callbacks and create results
                // can find the tag node again.
                opcUaMonitoredItem.setUserObject(nodeItem)

                group.subscription?.addMonitoredItem(opcUaMonitoredItem)
            }

            // Server calls run in order delete, modify, create. A Bad_SubscriptionIdInvalid in any
            // batch drops the subscription via checkForInvalidSubscription.
            val deleteResults = group.subscription?.deleteMonitoredItems() ?: emptyList()

            if (deleteResults.any { !it.isGood }) {
                synchronizeFailed = true
                checkForInvalidSubscription(deleteResults, group)
            }

            // The isDebugEnabled check skips building per-result MDC lists when debug logging is
            // off.
            if (logger.isDebugEnabled) {
                deleteResults.forEach {
                    logger.debug(mdcList(group, it)) {
                        "synchronize(): delete serviceResult=${it.serviceResult()}, " +
                            "operationResult=${it.operationResult()}"
                    }
                }
            }

            val modifyResults = group.subscription?.modifyMonitoredItems() ?: emptyList()

            if (modifyResults.any { !it.isGood }) {
                synchronizeFailed = true
                checkForInvalidSubscription(modifyResults, group)
            }

            if (logger.isDebugEnabled) {
                modifyResults.forEach {
                    logger.debug(mdcList(group, it)) {
                        "synchronize(): modify serviceResult=${it.serviceResult()}, " +
                            "operationResult=${it.operationResult()}"
                    }
                }
            }

            // On model changes only items without a previous create result are created.
            val createResults =
                group.subscription?.createMonitoredItems { syncType != SyncType.MODEL_CHANGE || it.createResult.isEmpty }
                    ?: emptyList()

            // Fails the pass unless every monitored item has left INITIAL. A null subscription
            // gives null != true, which also counts as a failure.
            synchronizeFailed = synchronizeFailed ||
                group.subscription?.monitoredItems?.none { it.syncState == OpcUaMonitoredItem.SyncState.INITIAL } != true

            if (createResults.any { !it.isGood }) {
                synchronizeFailed = true
                checkForInvalidSubscription(createResults, group)
            }

            // Each create result is handed, with its node item, to CreateFailureQualityAction.
            // Results whose user object is not a node item are skipped by the cast to null.
            createResults.forEach { result ->
                result.monitoredItem().userObject
                    .map { it as? IgnitionSubscriptionNodeItem }
                    .ifPresent(CreateFailureQualityAction(result))

                if (logger.isDebugEnabled) {
                    logger.debug(mdcList(group, result)) {
                        "synchronize(): create serviceResult=${result.serviceResult()}, " +
                            "operationResult=${result.operationResult()}"
                    }
                }
            }
        }

        // Only one retry is armed. Later failures while it is pending rely on it; a success
        // cancels it.
        if (synchronizeFailed) {
            if (synchronizeFailedFuture == null) {
                synchronizeFailedFuture = scheduleSynchronizeFailedFuture(SYNC_FAILED_DELAY_MILLIS)
            }
        } else {
            logger.debug { "synchronize(): success" }
            synchronizeFailedFuture?.cancel(false)
            synchronizeFailedFuture = null
        }

        lastSyncNanos = System.nanoTime()
    }

    /**
     * The retry waits until a full SYNC_FAILED_DELAY_MILLIS has passed since the last sync.
     * Example: if the timer fires when a model sync ran 4000 ms ago, it reschedules itself for
     * 10000 - 4000 = 6000 ms instead of syncing.
     */
    private fun scheduleSynchronizeFailedFuture(delayMillis: Long): ScheduledFuture<*> {
        return OpcUa.SHARED_SCHEDULED_EXECUTOR.schedule(
            {
                // The check and the sync run on taskQueue, so they read lastSyncNanos and replace
                // synchronizeFailedFuture in order with other syncs.
                taskQueue.execute {
                    val millisSinceLastSync = TimeUnit.NANOSECONDS.toMillis(
                        System.nanoTime() - lastSyncNanos,
                    )

                    if (millisSinceLastSync >= SYNC_FAILED_DELAY_MILLIS) {
                        synchronizeFailedFuture = null
                        synchronize(SyncType.SYNCHRONIZE_FAILED)
                    } else {
                        synchronizeFailedFuture = scheduleSynchronizeFailedFuture(
                            SYNC_FAILED_DELAY_MILLIS - millisSinceLastSync,
                        )
                    }
                }
            },
            delayMillis,
            TimeUnit.MILLISECONDS,
        )
    }

    /**
     * When the server reports Bad_SubscriptionIdInvalid for any result, the subscription is reset
     * and dropped, and every node item loses its monitored item. The next pass then rebuilds both
     * from scratch. The caller has already set synchronizeFailed, which keeps a retry armed.
     */
    private fun checkForInvalidSubscription(
        results: List<MonitoredItemServiceOperationResult>,
        group: IgnitionGroupSubscription,
    ) {
        if (results.any { item -> item.serviceResult().value == StatusCodes.Bad_SubscriptionIdInvalid }) {
            logger.warn(mdcList(group)) { "synchronize(): Bad_SubscriptionIdInvalid, cleaning up" }
            group.subscription?.reset()
            group.subscription = null
            group.nodeItems.forEach { node ->
                node.monitoredItem = null
            }
        }
    }

    /**
     * Debounce: the first model event arms a 500 ms timer and later events fold into it. Example:
     * events at 0, 100 and 300 ms give one sync near 500 ms. The future is cleared inside the task
     * before syncing, so events that arrive during the sync arm a new timer.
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
                TimeUnit.MILLISECONDS,
            )
        }
    }

    /**
     * Ids are copied and the set cleared before the service call, so ids added meanwhile wait for
     * the next activation. An id whose delete fails is logged and not put back.
     */
    private fun deleteOrphanedSubscriptions() {
        if (orphanedSubscriptionIds.isEmpty()) return

        val idsToDelete = orphanedSubscriptionIds.toList()
        orphanedSubscriptionIds.clear()

        logger.debug { "deleteOrphanedSubscriptions(): deleting ${idsToDelete.size} orphaned subscription(s): $idsToDelete" }

        try {
            val results = client.deleteSubscriptions(idsToDelete).results
            results?.forEachIndexed { index, status ->
                if (status.isGood || status.value == StatusCodes.Bad_SubscriptionIdInvalid) {
                    logger.debug { "deleteOrphanedSubscriptions(): deleted id=${idsToDelete[index]}" }
                } else {
                    logger.warn { "deleteOrphanedSubscriptions(): failed to delete id=${idsToDelete[index]}, status=$status" }
                }
            }
        } catch (e: Exception) {
            logger.warn(e) { "deleteOrphanedSubscriptions(): service failure: ${e.message}" }
        }
    }

    /**
     * Calls [CallMethodRequest]s in batches, honoring the server's
     * MaxNodesPerMethodCall limit. If a batch fails with Bad_TooManyOperations,
     * or returns an unexpected number of results, falls back to calling each
     * request individually.
     */
    private fun callMethodBulk(requests: List<CallMethodRequest>): List<CallMethodResult> {
        // A missing, zero or negative MaxNodesPerMethodCall, or a failure reading it, means no
        // limit. Lists.partition needs a positive size, which this guarantees. Example: limit 100
        // with 250 requests gives batches of 100, 100 and 50.
        val maxPerCall = try {
            val limit = client.operationLimits.maxNodesPerMethodCall().orElse(null)?.toInt() ?: Int.MAX_VALUE
            if (limit > 0) limit else Int.MAX_VALUE
        } catch (e: Exception) {
            logger.debug(e) { "callMethodBulk(): failed to read operation limits" }
            Int.MAX_VALUE
        }

        // Results are concatenated per batch in request order, with one result per request, so
        // callers can index results by request position.
        return Lists.partition(requests, maxPerCall).flatMap { batch ->
            try {
                val results = client.call(batch).results?.toList() ?: emptyList()
                if (results.size != batch.size) {
                    logger.debug {
                        "callMethodBulk(): expected ${batch.size} results, got ${results.size}, falling back to sequential calls"
                    }
                    batch.map { callMethodSingle(it) }
                } else {
                    results
                }
            } catch (e: Exception) {
                // Splitting only helps when the batch has more than one request. Any other failure
                // gives every request in the batch the same status, taken from the exception, or
                // BAD if none can be extracted.
                if (isTooManyOperations(e) && batch.size > 1) {
                    logger.debug { "callMethodBulk(): Bad_TooManyOperations, falling back to sequential calls" }
                    batch.map { callMethodSingle(it) }
                } else {
                    val status = UaExceptionStatus.extract(e)
                        .map(CallMethodBulkStatusCode)
                        .orElse(StatusCode.BAD)
                    List(batch.size) { CallMethodResult(status, null, null, null) }
                }
            }
        }
    }

    /** Calls a single [CallMethodRequest], returning a fallback result on failure. */
    private fun callMethodSingle(request: CallMethodRequest): CallMethodResult {
        // A null or empty result array gives BAD, so the caller always gets exactly one result.
        return try {
            val response = client.call(listOf(request))
            response.results?.firstOrNull() ?: CallMethodResult(StatusCode.BAD, null, null, null)
        } catch (e: Exception) {
            val status = UaExceptionStatus.extract(e)
                .map(CallMethodSingleStatusCode)
                .orElse(StatusCode.BAD)
            CallMethodResult(status, null, null, null)
        }
    }

    /**
     * False when no status code can be extracted from the exception.
     */
    private fun isTooManyOperations(e: Exception): Boolean {
        return UaExceptionStatus.extract(e).map(TooManyOperationsPredicate).orElse(false)
    }

    /**
     * MDC entries are supplied as functions, so their values are produced from the group and
     * subscription at logging time. The id entry is added only when the subscription already has a
     * server id when the list is built.
     */
    private fun mdcList(group: IgnitionGroupSubscription): List<() -> Pair<String, String>> =
        buildList<() -> Pair<String, String>> {
            add { "subscription-name" to group.mdcValue() }
            group.subscription?.mdcValue()?.let { id ->
                add(GroupSubscriptionIdMdcEntry(id))
            }
        }

    /**
     * Adds the node id of the result's monitored item to the group MDC entries.
     */
    private fun mdcList(
        group: IgnitionGroupSubscription,
        result: MonitoredItemServiceOperationResult,
    ): List<() -> Pair<String, String>> = buildList<() -> Pair<String, String>> {
        add { "node-id" to result.monitoredItem().mdcValue() }
        add { "subscription-name" to group.mdcValue() }
        group.subscription?.mdcValue()?.let { id ->
            add(ResultSubscriptionIdMdcEntry(id))
        }
    }

    /**
     * Takes the subscription explicitly because callbacks receive it as an argument, which may
     * differ from group.subscription at that moment.
     */
    private fun mdcList(
        group: IgnitionGroupSubscription,
        item: OpcUaMonitoredItem,
        subscription: OpcUaSubscription,
    ): List<() -> Pair<String, String>> = buildList<() -> Pair<String, String>> {
        add { "node-id" to item.mdcValue() }
        add { "subscription-name" to group.mdcValue() }
        subscription.mdcValue()?.let { id ->
            add(ItemSubscriptionIdMdcEntry(id))
        }
    }

    private fun OpcUaMonitoredItem.mdcValue(): String = readValueId.nodeId.toParseableString()

    /**
     * Null when there is no subscription or the server has not assigned an id yet.
     */
    private fun OpcUaSubscription?.mdcValue(): String? = this?.subscriptionId?.orElse(null)?.toString()

    internal fun IgnitionGroupSubscription.mdcValue(): String = name

    /**
     * Get the current subscription details.
     *
     * This operation is performed on the task queue. The returned information is
     * a snapshot at the time of the call and may become stale if subscriptions are
     * created, modified, or deleted.
     *
     * @return List of subscription details for all groups that currently have a subscription
     */
    fun getSubscriptionDetails(): List<SubscriptionDetails> {
        // Blocks the caller until the queue task completes. It must not be called from a task on
        // taskQueue, because get() would wait for a task that the same queue has to run.
        val resultFuture = CompletableFuture<List<SubscriptionDetails>>()

        taskQueue.execute(object : TaskQueue.Task {
            // ELEVATED priority is requested so the query can be picked ahead of normal queued
            // work such as model events.
            override fun getPriority(): TaskQueue.TaskPriority = TaskQueue.TaskPriority.ELEVATED
            override fun execute() {
                // Groups without a subscription object are omitted. The id is null while the
                // subscription is not yet created on the server.
                val details = groups.values.mapNotNull { group ->
                    group.subscription?.let { subscription ->
                        SubscriptionDetails(
                            name = group.name,
                            id = subscription.subscriptionId?.orElse(null),
                            rate = group.properties.tagGroupRate,
                            requestedPublishingInterval = group.subscription?.publishingInterval,
                            revisedPublishingInterval = group.subscription?.revisedPublishingInterval?.orElse(null),
                            tagCount = group.nodeItems.size,
                        )
                    }
                }
                resultFuture.complete(details)
            }
        })

        return resultFuture.get()
    }

    /**
     * Get the details of the nodes that belong to a specified subscription.
     *
     * This operation is performed on the task queue. The returned information is
     * a snapshot at the time of the call and may become stale if the subscription's
     * nodes are created, modified, or deleted.
     *
     * @param subscriptionName the unique name of the subscription
     * @return List of node details for the specified subscription, or an empty
     *         list if subscription is not found or has no monitored nodes
     */
    fun getNodeDetails(subscriptionName: String): List<NodeDetails> {
        // Same blocking pattern and queue precondition as getSubscriptionDetails().
        val resultFuture = CompletableFuture<List<NodeDetails>>()

        taskQueue.execute(object : TaskQueue.Task {
            override fun getPriority(): TaskQueue.TaskPriority = TaskQueue.TaskPriority.ELEVATED
            override fun execute() {
                val subscription = groups[subscriptionName]
                // Node items without a monitored item are omitted. An item with no create result
                // reports BAD.
                val details = subscription?.nodeItems?.mapNotNull { nodeItem ->
                    nodeItem.monitoredItem?.let { item ->
                        NodeDetails(
                            nodeId = item.readValueId.nodeId.toParseableString(),
                            statusCode = item.createResult.orElse(StatusCode.BAD),
                            clientHandle = item.clientHandle.orElse(null),
                            requestedSamplingInterval = item.samplingInterval,
                            revisedSamplingInterval = item.revisedSamplingInterval.orElse(null),
                            requestedQueueSize = item.queueSize,
                            revisedQueueSize = item.revisedQueueSize.orElse(null),
                        )
                    }
                } ?: emptyList()
                resultFuture.complete(details)
            }
        })

        return resultFuture.get()
    }

    /**
     * Re-posts each model callback as a task on taskQueue in arrival order, so the wrapped
     * listener mutates groups only from queue tasks.
     */
    private class DelegatingModelChangeListener(
        private val listener: OpcSubscriptionModel.ModelChangeListener,
        private val taskQueue: TaskQueue,
    ) : OpcSubscriptionModel.ModelChangeListener {

        override fun onSubscriptionCreated(subscriptionName: String?, properties: PropertySet?) {
            taskQueue.execute {
                listener.onSubscriptionCreated(subscriptionName, properties)
            }
        }

        override fun onSubscriptionModified(subscriptionName: String?, properties: PropertySet?) {
            taskQueue.execute {
                listener.onSubscriptionModified(subscriptionName, properties)
            }
        }

        override fun onSubscriptionDeleted(subscriptionName: String?) {
            taskQueue.execute {
                listener.onSubscriptionDeleted(subscriptionName)
            }
        }

        override fun onNodesCreated(subscriptionName: String?, nodes: List<OpcSubscriptionNode>?) {
            taskQueue.execute {
                listener.onNodesCreated(subscriptionName, nodes)
            }
        }

        override fun onNodesModified(subscriptionName: String?, nodes: List<OpcSubscriptionNode>?) {
            taskQueue.execute {
                listener.onNodesModified(subscriptionName, nodes)
            }
        }

        override fun onNodesDeleted(subscriptionName: String?, nodes: List<OpcSubscriptionNode>?) {
            taskQueue.execute {
                listener.onNodesDeleted(subscriptionName, nodes)
            }
        }
    }

    /**
     * Session callbacks are moved onto taskQueue so recovery work is ordered with syncs and model
     * changes.
     */
    inner class SessionListener : SessionActivityListener {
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
         * On (re)activation, first deletes orphaned subscriptions, then asks the server to resend
         * current data for every group subscription that has a server id.
         */
        private fun handleSessionActive() {
            deleteOrphanedSubscriptions()

            val subscriptionIds = groups.values.mapNotNull { it.subscription?.subscriptionId?.orElse(null) }

            if (subscriptionIds.isEmpty()) return // Nothing to resend

            // One ResendData request per subscription id. subscriptionIds, requests and the
            // results of callMethodBulk share positions, which is how a failed result is traced
            // back to its id.
            val requests = subscriptionIds.map { subscriptionId ->
                CallMethodRequest(
                    NodeIds.Server,
                    NodeIds.Server_ResendData,
                    arrayOf(Variant.ofUInt32(subscriptionId)),
                )
            }

            val groupsBySubscriptionId = groups.values
                .mapNotNull { group -> group.subscription?.subscriptionId?.orElse(null)?.let { id -> id to group } }
                .toMap()

            try {
                val results = callMethodBulk(requests)
                results.forEachIndexed { index, result ->
                    if (!result.statusCode.isGood) {
                        logger.warn { "onSessionActive(): ResendData operation failure: id=${subscriptionIds[index]}, result=${result.statusCode}" }
                        groupsBySubscriptionId[subscriptionIds[index]]?.subscription?.let { subscription ->
                            try {
                                val toggle = subscription.monitoredItems.filter { item ->
                                    item.syncState != OpcUaMonitoredItem.SyncState.INITIAL
                                }
                                subscription.setMonitoringMode(MonitoringMode.Disabled, toggle)
                                subscription.setMonitoringMode(MonitoringMode.Reporting, toggle)
                            } catch (e: Exception) {
                                logger.warn(e) { "onSessionActive(): SetMonitoringMode failure: id=${subscriptionIds[index]}" }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                logger.warn(e) { "onSessionActive(): ResendData service failure: ${e.message}" }
            }
        }

        /**
         * Marks every node of groups with a subscription as Uncertain_LastKnownValue. The update
         * is posted to that subscription's delivery queue, so it runs in order with pending data
         * deliveries to the same subscription.
         */
        private fun handleSessionInactive() {
            groups.values.forEach { group ->
                group.subscription?.let { subscription ->
                    subscription.deliveryQueue?.execute {
                        group.nodeItems.forEach { item ->
                            item.node.setQuality(QualityCode.Uncertain_LastKnownValue)
                        }
                    }
                }
            }
        }
    }

    /**
     * Listener bound to one group. Its callbacks update that group's nodes and route recovery
     * through taskQueue.
     */
    inner class OpcUaSubscriptionListener(
        private val client: OpcUaClient,
        internal val group: IgnitionGroupSubscription,
    ) : OpcUaSubscription.SubscriptionListener {

        /**
         * The Lazy holder builds the listener's MDC list on first use and returns that same list
         * afterwards.
         */
        private val mdc: Lazy<List<() -> Pair<String, String>>> = Lazy()

        override fun onDataReceived(
            subscription: OpcUaSubscription,
            items: List<OpcUaMonitoredItem>,
            values: List<DataValue>,
        ) {
            logger.debug(mdcList(subscription)) { "onDataReceived(): ${items.size} items/values" }

            // Items and values are paired by position. zip stops at the shorter list if their
            // sizes differ.
            items.zip(values).forEach { (item, value) ->
                val qualifiedValue: QualifiedValue = with(DataValueExt) {
                    // A conversion failure yields a null value whose quality comes from the
                    // exception's status code, or BAD when none is present.
                    value.toQualifiedValue(client.dynamicEncodingContext, timestampSource)
                }.getOrElse { e ->
                    if (logger.isDebugEnabled) {
                        logger.debug(e, mdcList(group, item, subscription)) { "onDataReceived(): value conversion failure" }
                    }

                    val statusCode = UaExceptionStatus.extract(e)
                        .map(DataReceivedStatusCode)
                        .orElse(StatusCode.BAD)

                    BasicQualifiedValue(null, with(StatusCodeExt) { statusCode.toQualityCode() })
                }

                if (logger.isTraceEnabled) {
                    logger.trace(mdcList(group, item, subscription)) { "onDataReceived(): $qualifiedValue" }
                }

                (item.userObject.orElse(null) as? IgnitionSubscriptionNodeItem)?.run {
                    if (value.statusCode.isGood) {
                        node.setValue(qualifiedValue)
                    } else if (value.value.isNotNull) {
                        node.setValue(qualifiedValue)
                    } else {
                        node.setQuality(qualifiedValue.quality)
                    }
                }
            }
        }

        override fun onKeepAliveReceived(subscription: OpcUaSubscription) {
            logger.debug(mdcList(subscription)) { "onKeepAliveReceived()" }
        }

        /**
         * Requests ResendData for this subscription. A missing id (orElseThrow) or a null results
         * array throws, is caught and counts as failure.
         */
        override fun onNotificationDataLost(subscription: OpcUaSubscription) {
            logger.debug(mdcList(subscription)) { "onNotificationDataLost()" }

            val successful = try {
                val args = arrayOf(
                    Variant(subscription.subscriptionId.orElseThrow()),
                )

                val response = client.call(listOf(CallMethodRequest(NodeIds.Server, NodeIds.Server_ResendData, args)))
                val status = response.results!![0].statusCode
                if (status.isGood) {
                    logger.debug(mdcList(subscription)) { "onNotificationDataLost(): ResendData success" }
                    true
                } else {
                    logger.warn(mdcList(subscription)) { "onNotificationDataLost(): ResendData failure: $status" }
                    false
                }
            } catch (e: Exception) {
                logger.warn(e, mdcList(subscription)) { "onNotificationDataLost(): ResendData failure: ${e.message}" }
                false
            }

            // If the resend failed, nodes are marked uncertain, then items past INITIAL are
            // toggled Disabled then Reporting to get fresh notifications.
            if (!successful) {
                group.nodeItems.forEach { item ->
                    item.node.setQuality(QualityCode.Uncertain_LastKnownValue)
                }
                try {
                    subscription.monitoredItems.filter { item ->
                        item.syncState != OpcUaMonitoredItem.SyncState.INITIAL
                    }.let { monitoredItems ->
                        subscription.setMonitoringMode(MonitoringMode.Disabled, monitoredItems)
                        subscription.setMonitoringMode(MonitoringMode.Reporting, monitoredItems)
                    }
                } catch (e: Exception) {
                    logger.warn(e, mdcList(subscription)) { "onNotificationDataLost(): SetMonitoringMode failure" }
                }
            }
        }

        override fun onWatchdogTimerElapsed(subscription: OpcUaSubscription) {
            logger.warn(mdcList(subscription)) { "onWatchdogTimerElapsed()" }

            // Quality is degraded right away on the callback thread. Teardown waits for the queue.
            group.nodeItems.forEach { item ->
                item.node.setQuality(QualityCode.Uncertain_LastKnownValue)
            }

            // The subscription is deleted, dropped from the group and its monitored items cleared,
            // then a sync is armed to recreate both. If delete fails, the id is kept as an orphan
            // for deletion on the next session activation.
            taskQueue.execute {
                val subscriptionId = subscription.subscriptionId.orElse(null)
                try {
                    subscription.delete()
                } catch (e: Exception) {
                    logger.warn(e, mdcList(subscription)) { "onWatchdogTimerElapsed(): subscription deletion failure" }

                    group.subscription?.reset()
                    subscriptionId?.let { orphanedSubscriptionIds.add(it) }
                }
                group.subscription = null
                group.nodeItems.forEach { item ->
                    item.monitoredItem = null
                }
                maybeScheduleModelChangeSynchronize()
            }
        }

        override fun onStatusChanged(subscription: OpcUaSubscription, status: StatusCode) {
            logger.warn(mdcList(subscription)) { "onStatusChanged(): status=$status" }

            // Only Bad_Timeout triggers action: nodes go uncertain and a sync is armed. Other
            // statuses are logged only.
            if (status.value == StatusCodes.Bad_Timeout) {
                group.nodeItems.forEach { item ->
                    item.node.setQuality(QualityCode.Uncertain_LastKnownValue)
                }

                taskQueue.execute {
                    maybeScheduleModelChangeSynchronize()
                }
            }
        }

        override fun onTransferFailed(subscription: OpcUaSubscription, status: StatusCode) {
            logger.info(mdcList(subscription)) { "onTransferFailed(): status=$status" }

            // maybeScheduleModelChangeSynchronize reads and writes modelChangeFuture, so it is
            // called from taskQueue rather than the callback thread.
            taskQueue.execute {
                maybeScheduleModelChangeSynchronize()
            }
        }

        private fun mdcList(subscription: OpcUaSubscription): List<() -> Pair<String, String>> = mdc.get {
            buildList<() -> Pair<String, String>> {
                add(ListenerSubscriptionNameMdcEntry(this@OpcUaSubscriptionManager, this@OpcUaSubscriptionListener))
                subscription.mdcValue()?.let { id ->
                    add(ListenerSubscriptionIdMdcEntry(id))
                }
            }
        }
    }

    /**
     * Applies model events to groups and node items and arms the debounced sync. None of these
     * methods call the server themselves.
     */
    inner class OpcModelChangeListener : OpcSubscriptionModel.ModelChangeListener {
        override fun onSubscriptionCreated(subscriptionName: String, properties: PropertySet) {
            logger.debug { "onSubscriptionCreated(): subscriptionName=$subscriptionName, properties=$properties" }

            // A group marked deleted but not yet purged by a sync is revived with new properties,
            // keeping its subscription and node items.
            if (groups.containsKey(subscriptionName)) {
                groups[subscriptionName]?.deleted = false
                groups[subscriptionName]?.properties = properties.getSubscriptionProperties()
            } else {
                groups[subscriptionName] = IgnitionGroupSubscription(
                    subscriptionName,
                    properties.getSubscriptionProperties(),
                )
            }

            maybeScheduleModelChangeSynchronize()
        }

        override fun onSubscriptionModified(subscriptionName: String, properties: PropertySet) {
            // Names with no group are ignored.
            groups[subscriptionName]?.properties = properties.getSubscriptionProperties()

            maybeScheduleModelChangeSynchronize()
        }

        override fun onSubscriptionDeleted(subscriptionName: String) {
            logger.debug { "onSubscriptionDeleted(): subscriptionName=$subscriptionName" }

            groups[subscriptionName]?.deleted = true

            maybeScheduleModelChangeSynchronize()
        }

        /**
         * Nodes for an unknown group are discarded; a sync is still scheduled.
         */
        override fun onNodesCreated(subscriptionName: String, nodes: List<OpcSubscriptionNode>) {
            logger.debug { "onNodesCreated(): subscriptionName=$subscriptionName, nodes.size=${nodes.size}" }

            val nodeItems = nodes.map { IgnitionSubscriptionNodeItem(it) }
            groups[subscriptionName]?.nodeItems?.addAll(nodeItems)

            maybeScheduleModelChangeSynchronize()
        }

        /**
         * Node items are left as they are; only a sync is armed.
         */
        override fun onNodesModified(subscriptionName: String, nodes: List<OpcSubscriptionNode>) {
            logger.debug { "onNodesModified(): subscriptionName=$subscriptionName, nodes.size=${nodes.size}" }

            maybeScheduleModelChangeSynchronize()
        }

        override fun onNodesDeleted(subscriptionName: String, nodes: List<OpcSubscriptionNode>) {
            logger.debug { "onNodesDeleted(): subscriptionName=$subscriptionName, nodes.size=${nodes.size}" }

            // Nodes are only flagged here. Their monitored items are removed and the items purged
            // in the next sync, matched by node equality.
            groups[subscriptionName]?.nodeItems?.filter { nodes.contains(it.node) }?.forEach { item ->
                item.deleted = true
            }

            maybeScheduleModelChangeSynchronize()
        }

        /**
         * A negative interval becomes half the tag group rate, clamped to 1..5000 ms. Examples:
         * rate 1000 gives 500.0, rate 1 gives 0.5 raised to 1.0, rate 20000 gives 10000.0 capped
         * to 5000.0.
         */
        private fun Double.coercePublishingInterval(rate: Int): Double {
            return if (this < 0.0) {
                (rate / 2.0).coerceAtLeast(1.0).coerceAtMost(5000.0)
            } else {
                this
            }
        }

        /**
         * Reads tag group settings with defaults: rate 1000 ms, queue size 1, timestamp-only
         * changes off. A negative sampling interval means use the rate, and a negative publishing
         * interval means half the rate. Example: all defaults give sampling 1000.0 and publishing
         * 500.0.
         */
        private fun PropertySet.getSubscriptionProperties(): IgnitionGroupSubscription.TagGroupProperties {
            val tagGroupRate = getNonNull(OpcTagGroupProperties.OpcRateMS, 1000)
            val queueSize = getNonNull(OpcUaTagGroupExtensionProperties.QUEUE_SIZE, 1)
            val samplingInterval = getNonNull(OpcUaTagGroupExtensionProperties.SAMPLING_INTERVAL_MS, -1.0)
                .let { if (it < 0.0) tagGroupRate.toDouble() else it }
            val publishingInterval = getNonNull(OpcUaTagGroupExtensionProperties.PUBLISHING_INTERVAL_MS, -1.0)
                .let { if (it < 0.0) it.coercePublishingInterval(tagGroupRate) else it }
            val includeTimestampOnlyChanges = getNonNull(OpcUaTagGroupExtensionProperties.INCLUDE_TIMESTAMP_ONLY_CHANGES, false)

            return IgnitionGroupSubscription.TagGroupProperties(
                tagGroupRate = tagGroupRate,
                queueSize = queueSize,
                samplingInterval = samplingInterval,
                publishingInterval = publishingInterval,
                includeTimestampOnlyChanges = includeTimestampOnlyChanges,
            )
        }
    }

    /**
     * Local state of one tag group. The subscription is created lazily by synchronize(), and
     * deleted only marks the group for removal in the next sync.
     */
    class IgnitionGroupSubscription(
        val name: String,
        var properties: TagGroupProperties,
    ) {
        var deleted: Boolean = false
        var subscription: OpcUaSubscription? = null
        /**
         * A set of node items compared by identity, since IgnitionSubscriptionNodeItem does not
         * override equals.
         */
        val nodeItems: MutableSet<IgnitionSubscriptionNodeItem> = mutableSetOf()

        /**
         * True only when a subscription object exists and has left INITIAL, that is, once it has
         * been created on the server.
         */
        val subscriptionExistsOnServer: Boolean
            get() {
                return subscription?.let { sub ->
                    sub.syncState != OpcUaSubscription.SyncState.INITIAL
                } ?: false
            }
        data class TagGroupProperties(
            val tagGroupRate: Int,
            val queueSize: Int,
            val samplingInterval: Double,
            val publishingInterval: Double,
            val includeTimestampOnlyChanges: Boolean,
        )
    }

    /**
     * Links one model node to its monitored item. monitoredItem is null until a sync creates one,
     * and again after the subscription is dropped. deleted marks the item for removal in the next
     * sync.
     */
    class IgnitionSubscriptionNodeItem(val node: OpcSubscriptionNode) {
        var deleted: Boolean = false
        var monitoredItem: OpcUaMonitoredItem? = null
    }

    companion object {
        /**
         * Minimum spacing between a failed sync and its retry, measured from the last sync of
         * either kind.
         */
        private const val SYNC_FAILED_DELAY_MILLIS: Long = 10_000
        /**
         * Debounce window that folds bursts of model events into one sync.
         */
        private const val MODEL_CHANGE_SYNC_DELAY_MILLIS: Long = 500
    }
}
