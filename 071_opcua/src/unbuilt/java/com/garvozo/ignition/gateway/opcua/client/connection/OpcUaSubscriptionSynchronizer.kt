/*
 * Reconciles the subscriptions and monitored items on an OPC UA server with the desired Ignition
 * subscription model. It runs three passes in a fixed order: subscriptions are created or deleted
 * by name, then each subscription's monitored items are created or deleted to match its nodes,
 * then publishing interval, item settings and monitoring mode are pushed to the server. Both maps
 * passed in are changed in place: opcSubscriptions gains and loses server subscriptions, while
 * each IgnitionSubscription's monitoredItems and failedItems record the outcome for each node.
 * Most server failures are caught, logged and turned into a false result, so later steps still
 * run. New items get a DataValueConsumer that forwards incoming values to their node.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.google.common.collect.Lists
import com.google.common.collect.Sets
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.gateway.opc.OpcSubscriptionNode
import com.garvozo.ignition.gateway.opcua.client.OperationLimits
import com.garvozo.ignition.gateway.opcua.util.FixedContextLogger
import com.garvozo.ignition.gateway.opcua.util.createDiagnosticMessage
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.garvozo.ignition.gateway.opcua.util.toNodeId
import com.garvozo.ignition.gateway.opcua.util.toQualifiedValue
import com.garvozo.ignition.gateway.opcua.util.toQuality
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer
import kotlin.math.ceil
import kotlin.math.max
import kotlin.system.measureTimeMillis
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaMonitoredItem
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaSubscription
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaSubscription
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.enumerated.DataChangeTrigger
import org.eclipse.milo.opcua.stack.core.types.enumerated.DeadbandType
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.DataChangeFilter
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemModifyRequest
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoringParameters
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * This class synchronizes the opcSubscriptions and associated monitored items in Ignition with an external
 * OPC UA server by manipulating subscriptions as necessary to keep them in sync.
 */
class OpcUaSubscriptionSynchronizer(private val connectionName: String) {

    /**
     * Every message from this logger carries the connection name as context, so output from
     * several connections can be told apart.
     */
    private val logger: Logger = LoggerFactory.getLogger(javaClass).toFixedContextLogger(
        "connection-name" to connectionName,
    ) as Logger

    /**
     * Returns false if any of the three passes reported a failure, but a failing pass never skips
     * the later ones. The order matters: item synchronization only works on names that already
     * have a server subscription, and the settings pass switches newly created items (which start
     * in Sampling mode) to Reporting. Each pass's duration is logged at debug level.
     */
    internal suspend fun synchronize(
        client: OpcUaClient,
        opcSubscriptions: MutableMap<String, UaSubscription>,
        ignitionSubscriptions: MutableMap<String/*name*/, OpcUaSubscriptionModel.IgnitionSubscription>,
    ): Boolean {
        // Starts true and only ever flips to false, so one failed pass decides the combined
        // result.
        var succeeded = true

        measureTimeMillis {
            if (synchronizeSubscriptions(client, opcSubscriptions, ignitionSubscriptions).not()) {
                succeeded = false
            }
        }.also { logger.debug("synchronizeSubscriptions() took ${it}ms") }

        measureTimeMillis {
            if (synchronizeMonitoredItems(client, opcSubscriptions, ignitionSubscriptions).not()) {
                succeeded = false
            }
        }.also { logger.debug("synchronizeMonitoredItems() took ${it}ms") }

        measureTimeMillis {
            if (synchronizeSettings(client, opcSubscriptions, ignitionSubscriptions).not()) {
                succeeded = false
            }
        }.also { logger.debug("synchronizeSettings() took ${it}ms") }

        return succeeded
    }

    private suspend fun synchronizeSubscriptions(
        client: OpcUaClient,
        opcSubscriptions: MutableMap<String/*name*/, UaSubscription>,
        ignitionSubscriptions: MutableMap<String/*name*/, OpcUaSubscriptionModel.IgnitionSubscription>,
    ): Boolean {
        // Creation runs before deletion, and both run even if creation fails.
        var succeeded = true
        if (createSubscriptions(client, opcSubscriptions, ignitionSubscriptions).not()) succeeded = false
        if (deleteSubscriptions(client, opcSubscriptions, ignitionSubscriptions).not()) succeeded = false
        return succeeded
    }

    private suspend fun createSubscriptions(
        client: OpcUaClient,
        opcSubscriptions: MutableMap<String/*name*/, UaSubscription>,
        ignitionSubscriptions: MutableMap<String/*name*/, OpcUaSubscriptionModel.IgnitionSubscription>,
    ): Boolean {
        // Serves as a mutable flag that the forEach lambda can set; any subscription that fails to
        // create turns it false.
        val ab = AtomicBoolean(true)

        // Holds the names wanted by Ignition but not yet on the server. For example, Ignition {A,
        // B} and server {B, C} gives {A}. The view is read live, but the loop only adds to
        // opcSubscriptions, not to the Ignition keys it iterates.
        val subscriptionsToCreate = Sets.difference(ignitionSubscriptions.keys, opcSubscriptions.keys)
        subscriptionsToCreate.forEach { subscriptionName ->
            val ignitionSubscription = ignitionSubscriptions[subscriptionName]!!
            try {
                logger.debug(
                    "Creating subscription '{}' @ publishingInterval={}ms",
                    subscriptionName,
                    ignitionSubscription.publishingInterval,
                )
                // Request that the server set the publishing interval as specified.
                // If the requested rate doesn't match that actually set on the server, it will revise the rate, which we will log.
                val requestedPublishingInterval = ignitionSubscription.publishingInterval
                // Number of PublishResponse intervals we allow to pass before server needs to send a KeepAlive response.
                val maxKeepAliveCount =
                    Unsigned.uint(max(1, ceil(60000.0 / requestedPublishingInterval.toDouble()).toInt()))
                // Max number of consecutive PublishResponse intervals the server will allow a publishing timer to expire...
                // after which server will delete the (inactive) subscription.
                val maxLifetimeCount: UInteger = Unsigned.uint(maxKeepAliveCount.toInt() * 10)
                // Example with a 1000 ms interval: keep-alive count = ceil(60000 / 1000) = 60 and
                // lifetime count = 600, so the server sends a keep-alive about once a minute. A
                // 120000 ms interval gives ceil(0.5) = 1, the floor set by max(1, ...), and a
                // lifetime of 10. The remaining arguments request up to 65535 notifications per
                // publish, publishing enabled and priority 0.
                val opcSubscription: UaSubscription = client.subscriptionManager.createSubscription(
                    requestedPublishingInterval,
                    maxLifetimeCount,
                    maxKeepAliveCount,
                    Unsigned.uint(65535),
                    true,
                    Unsigned.ubyte(0),
                ).await()
                // A revision is only logged. setPublishingInterval compares against the requested
                // interval, not the revised one, so a server revision does not cause a modify on
                // every pass.
                opcSubscription.revisedPublishingInterval.let { revisedPublishingInterval ->
                    if ((revisedPublishingInterval != requestedPublishingInterval)) {
                        logger.debug(
                            "Server revised publishing interval: {}ms -> {}ms",
                            requestedPublishingInterval,
                            revisedPublishingInterval,
                        )
                    }
                }
                // The name is recorded only after the server accepts the subscription. A failed
                // create leaves it absent, so the next synchronize tries again, and the item pass
                // warns and skips that name in the meantime.
                opcSubscriptions[subscriptionName] = opcSubscription
            } catch (ex: Exception) {
                // The loop continues with the remaining names after a failure.
                logger.warn("Failed to create subscription '{}': {}", subscriptionName, ex.message, ex)
                ab.set(false)
            }
        }
        return ab.get()
    }

    private suspend fun deleteSubscriptions(
        client: OpcUaClient,
        opcSubscriptions: MutableMap<String/*name*/, UaSubscription>,
        ignitionSubscriptions: MutableMap<String/*name*/, OpcUaSubscriptionModel.IgnitionSubscription>,
    ): Boolean {
        val ab = AtomicBoolean(true)
        // immutableCopy is needed because the loop removes entries from opcSubscriptions, whose
        // key set backs the live difference view.
        val subscriptionsToDelete = Sets.difference(opcSubscriptions.keys, ignitionSubscriptions.keys).immutableCopy()
        subscriptionsToDelete.forEach { subscriptionName ->
            val opcSubscription = opcSubscriptions[subscriptionName]!!
            logger.debug("Deleting opcSubscription '{}'...", subscriptionName)
            try {
                // The server delete comes first, and the local maps change only once it succeeds.
                // If it throws, the entry stays and is deleted again on the next synchronize.
                client.subscriptionManager.deleteSubscription(opcSubscription.subscriptionId).await()
                opcSubscriptions.remove(subscriptionName)
                ignitionSubscriptions.remove(subscriptionName)?.let { subscription ->
                    synchronized(subscription.monitoredItems) {
                        subscription.monitoredItems.keys.removeAll(subscription.nodes)
                    }
                }
            } catch (ex: Exception) {
                logger.warn("Failed to delete opcSubscription: '{}': {}", subscriptionName, ex.message, ex)
                ab.set(false)
            }
        }
        return ab.get()
    }

    /**
     * Creates and deletes monitored items so that each OPC subscription matches the nodes of its Ignition
     * subscription.
     */
    private suspend fun synchronizeMonitoredItems(
        client: OpcUaClient,
        opcSubscriptions: MutableMap<String/*name*/, UaSubscription>,
        ignitionSubscriptions: MutableMap<String/*name*/, OpcUaSubscriptionModel.IgnitionSubscription>,
    ): Boolean {
        val ab = AtomicBoolean(true)

        // Every desired subscription is visited, including those whose server subscription could
        // not be created.
        ignitionSubscriptions.keys.forEach { subscriptionName ->
            val ignSubscription = ignitionSubscriptions[subscriptionName]
            // A name that has no server subscription, or whose subscription is not an
            // OpcUaSubscription, yields null here and goes to the warning branch.
            val opcSubscription = opcSubscriptions[subscriptionName] as? OpcUaSubscription
            if ((ignSubscription != null) && (opcSubscription != null)) {
                val itemsToCreate = Lists.newArrayList<OpcSubscriptionNode>()
                val itemsToDelete = Lists.newArrayList<OpcSubscriptionNode>()

                val start = System.currentTimeMillis()
                // The lock covers only the diff calculation, which uses the same monitor that
                // deleteSubscriptions locks. The create and delete server calls below run after it
                // is released.
                synchronized(ignSubscription.monitoredItems) {
                    // First, make sure there are no extinct (deleted) items that we're somehow still attempting to track.
                    val map = ignSubscription.monitoredItems.values
                    val extants = opcSubscription.monitoredItems.toSet()
                    // Items that the Ignition side still holds but the server subscription no
                    // longer lists are dropped. Removing them through values also drops their node
                    // keys, so those nodes are recreated below.
                    Sets.difference(map, extants).let {
                        ignSubscription.monitoredItems.values.removeAll(it)
                    }
                    // a is the set of nodes wanted and b the set of nodes that have a live item.
                    // For example, nodes {n1, n2, n3} with items for {n2, n4} gives create {n1,
                    // n3} and delete {n4}. Nodes whose create failed have no item, so they land in
                    // create again on every pass. Both results are copied into lists while the
                    // lock is still held.
                    val a = ignSubscription.nodes.toSet()
                    val b = ignSubscription.monitoredItems.keys
                    itemsToCreate.addAll(Sets.difference(a, b))
                    itemsToDelete.addAll(Sets.difference(b, a))
                }
                // This time covers only the locked diff, not the server calls.
                val calcTime = System.currentTimeMillis() - start
                logger.debug("subscription=$subscriptionName calculating itemsToCreate and itemsToDelete took ${calcTime}ms")

                logger.debug("subscription=$subscriptionName itemsToCreate.size()=${itemsToCreate.size}")
                // Logs one trace line per node, which can be large for big subscriptions.
                itemsToCreate.forEach {
                    logger.trace(
                        "creating item={} on subscription={}",
                        it.nodeSubscriptionDefinition.serverNodeId.nodeId,
                        subscriptionName
                    )
                }

                logger.debug("subscription=$subscriptionName itemsToDelete.size()=${itemsToDelete.size}")
                itemsToDelete.forEach {
                    logger.trace(
                        "deleting item={} on subscription={}",
                        it.nodeSubscriptionDefinition.serverNodeId.nodeId,
                        subscriptionName
                    )
                }

                // Create items
                if (createMonitoredItems(client, opcSubscriptions, ignSubscription, opcSubscription, itemsToCreate).not()) {
                    // A failed create still lets the delete step below run for the same
                    // subscription.
                    ab.set(false)
                }

                // Delete items
                if (deleteMonitoredItems(client, opcSubscriptions, ignSubscription, opcSubscription, itemsToDelete).not()) {
                    ab.set(false)
                }
            } else {
                // This branch touches no items and does not mark the pass as failed.
                logger.warn(
                    "subscriptionName={}, ignSubscription={}, opcSubscription={}",
                    subscriptionName,
                    ignSubscription,
                    opcSubscription,
                )
            }
        }
        return ab.get()
    }

    /**
     * Sends one create request per node, in batches no larger than the server's per-call limit.
     * Results come back in request order, so each result is matched to its node by index. A node
     * with a good status gets its item recorded and a value consumer attached. A node with a bad
     * status has its status stored in failedItems and its quality set to a configuration error,
     * which also makes it a create candidate again on the next pass.
     */
    private suspend fun createMonitoredItems(
        client: OpcUaClient,
        opcSubscriptions: MutableMap<String/*name*/, UaSubscription>,
        ignSubscription: OpcUaSubscriptionModel.IgnitionSubscription,
        opcSubscription: UaSubscription,
        nodesToCreate: List<OpcSubscriptionNode>,
    ): Boolean {

        // Returning early here avoids the session lookup when there is nothing to create.
        if (nodesToCreate.isEmpty()) return true

        val ab = AtomicBoolean(true)

        // Retrieve the server's limits for number of MonitoredItems per create request.
        val session = client.session.await()
        // Expects the session to carry an OperationLimits attribute under this key. The lookup and
        // cast happen outside the try, so anything else throws out of synchronize. Lists.partition
        // also needs maxMonitoredItemsPerCall to be positive.
        val operationLimits = session.getAttribute("ClientManager.OperationLimits") as OperationLimits

        // Largest number of MonitoredItems the server can accept in a single CreateMonitoredItems operation.
        val partitionSize = operationLimits.maxMonitoredItemsPerCall

        // When timestamp-only changes are wanted, the filter asks for notifications on status,
        // value or timestamp changes with no deadband. A null filter leaves the server's default
        // data change behaviour. One encoded filter is shared by every request in the call.
        val filter = if (ignSubscription.includeTimestampOnlyChanges) {
            ExtensionObject.encode(
                client.staticSerializationContext,
                DataChangeFilter(
                    DataChangeTrigger.StatusValueTimestamp,
                    Unsigned.uint(DeadbandType.None.value),
                    0.0
                )
            )
        } else null

        // Partition items into n-sized sets based on server limit
        Lists.partition(nodesToCreate, partitionSize).forEach { partition ->
            val itemsToCreate = Lists.newArrayListWithCapacity<MonitoredItemCreateRequest>(partition.size)
            // Example: 2500 nodes with a limit of 1000 are sent as batches of 1000, 1000 and 500.
            partition.forEach { node ->
                val sni = node.nodeSubscriptionDefinition.serverNodeId
                // A node id that cannot be resolved is still sent as NodeId.NULL_VALUE. This keeps
                // one request per node, so the result indexes stay aligned with the partition.
                val nodeId = sni.toNodeId(client).orElse(NodeId.NULL_VALUE)
                // Each item gets a fresh client handle from the subscription. The queue size is
                // clamped to at least 1 (a configured 0 becomes 1), and the oldest entries are
                // discarded when the queue overflows.
                val q = MonitoringParameters(
                    opcSubscription.nextClientHandle(),
                    ignSubscription.samplingInterval,
                    filter,
                    Unsigned.uint(ignSubscription.queueSize.coerceAtLeast(1)),
                    true
                )
                // Reads the Value attribute with no index range. Items start in Sampling mode,
                // which does not report values; setMonitoringMode switches them to Reporting
                // during the settings pass.
                val request = MonitoredItemCreateRequest(
                    ReadValueId(nodeId, AttributeId.Value.uid(), null, QualifiedName.NULL_VALUE),
                    MonitoringMode.Sampling,
                    q
                )
                itemsToCreate.add(request)
            }
            logger.debug("Creating {} items on subscription '{}'...", itemsToCreate.size, ignSubscription.name)
            try {
                val monitoredItems =
                    opcSubscription.createMonitoredItems(TimestampsToReturn.Both, itemsToCreate).await()
                // Results are in request order, so partition[index] is the node that produced each
                // item.
                monitoredItems.forEachIndexed { index, item ->
                    val node = partition[index]
                    if (item.statusCode.isGood) {
                        // A successful create clears any earlier failure for the node and starts
                        // forwarding its values.
                        ignSubscription.monitoredItems[node] = item
                        ignSubscription.failedItems.remove(node)
                        item.setValueConsumer(DataValueConsumer(node, item))
                    } else {
                        // A node that fails keeps no item, so it appears in itemsToCreate again on
                        // the next synchronize. The failure is logged only at trace level, and its
                        // visible effect is the node's quality.
                        ignSubscription.monitoredItems.remove(node)
                        ignSubscription.failedItems[node] = item.statusCode
                        node.setQuality(
                            QualityCode.Error_Configuration.derive(item.statusCode.createDiagnosticMessage(true))
                        )
                        logger.trace("Failed to create item '{}': {}", item.readValueId.nodeId, item.statusCode)
                        ab.set(false)
                    }
                }
            } catch (ex: Exception) {
                logger.warn(
                    "Failed to create {} items on subscription '{}': {}",
                    partition.size,
                    ignSubscription.name,
                    ex.message,
                    ex,
                )
                // The status is pulled from the exception chain, falling back to BAD when there is
                // no UaException.
                val statusCode = UaException.extract(ex).map(UaException::getStatusCode).orElse(StatusCode.BAD)
                // For this status, the subscription is dropped from opcSubscriptions by value and
                // all its item records are cleared. The next synchronize then recreates the
                // subscription and all its items. Other statuses leave both maps as they are.
                if (statusCode.value == 0x80280000L) {
                    // Bad_SubscriptionIdInvalid
                    opcSubscriptions.values.remove(opcSubscription)
                    ignSubscription.monitoredItems.clear()
                }
                ab.set(false)
            }
        }
        return ab.get()
    }

    /**
     * Handles the nodes in batches no larger than the server's per-call limit. For each batch it
     * removes the nodes' items from the local map, deletes those items on the server, then removes
     * the nodes from the subscription's node list. failedItems entries for every node in the batch
     * are cleared whatever the outcome.
     */
    private suspend fun deleteMonitoredItems(
        client: OpcUaClient,
        opcSubscriptions: MutableMap<String/*name*/, UaSubscription>,
        ignSubscription: OpcUaSubscriptionModel.IgnitionSubscription,
        opcSubscription: UaSubscription,
        nodesToDelete: List<OpcSubscriptionNode>
    ): Boolean {

        // Returning early here avoids the session lookup when there is nothing to delete.
        if (nodesToDelete.isEmpty()) return true

        val ab = AtomicBoolean(true)

        // Retrieve the server's limits for number of MonitoredItems per delete request.
        val session = client.session.await()
        // Has the same precondition as in createMonitoredItems: the OperationLimits attribute must
        // be present and its limit must be positive.
        val operationLimits = session.getAttribute("ClientManager.OperationLimits") as OperationLimits

        // Largest number of MonitoredItems the server can accept in a single DeleteMonitoredItems operation.
        val partitionSize = operationLimits.maxMonitoredItemsPerCall

        // Partition items into n-sized sets based on server limit
        Lists.partition(nodesToDelete, partitionSize).forEach { partition ->
            try {
                logger.debug("Deleting {} items on subscription '{}'...", partition.size, ignSubscription.name)
                // Entries leave the local map before the server call. If the call throws, the
                // nodes are no longer in monitoredItems, so this map does not offer them for
                // deletion again.
                val itemsToDelete = ArrayList<UaMonitoredItem>()
                partition.forEach { node ->
                    ignSubscription.monitoredItems.remove(node)?.let {
                        itemsToDelete.add(it)
                    }
                }
                // Nodes that failed to create have no monitored item, so there may be nothing to delete on the server.
                if (itemsToDelete.isNotEmpty()) {
                    opcSubscription.deleteMonitoredItems(itemsToDelete).await()
                }
                // Runs only when the server call succeeded or there was nothing to send.
                ignSubscription.nodes.removeAll(partition)
            } catch (ex: Exception) {
                logger.warn(
                    "Failed to delete {} items on subscription '{}': {}",
                    partition.size,
                    ignSubscription.name,
                    ex.message,
                    ex,
                )
                val statusCode = UaException.extract(ex).map(UaException::getStatusCode).orElse(StatusCode.BAD)
                // Handled the same way as in createMonitoredItems: the subscription is dropped and
                // its item records cleared so that both are rebuilt on the next pass.
                if (statusCode.value == 0x80280000L) {
                    // Bad_SubscriptionIdInvalid
                    opcSubscriptions.values.remove(opcSubscription)
                    ignSubscription.monitoredItems.clear()
                }
                ab.set(false)
            }
            // Stale failure records go away for every node in the batch, even when the delete
            // threw.
            partition.forEach { node ->
                ignSubscription.failedItems.remove(node)
            }
        }
        return ab.get()
    }

    /**
     * Only names present in both maps are handled, and the three settings steps run in order for
     * each one. A failure in one step does not skip the next step or the next subscription.
     */
    private suspend fun synchronizeSettings(
        client: OpcUaClient,
        opcSubscriptions: MutableMap<String/*name*/, UaSubscription>,
        ignitionSubscriptions: MutableMap<String/*name*/, OpcUaSubscriptionModel.IgnitionSubscription>,
    ): Boolean {
        var succeeded = true

        ignitionSubscriptions.keys.forEach { subscriptionName ->
            val ignSubscription = ignitionSubscriptions[subscriptionName]
            val opcSubscription = opcSubscriptions[subscriptionName]
            if ((ignSubscription != null) && (opcSubscription != null)) {
                if (setPublishingInterval(client, ignSubscription, opcSubscription).not()) succeeded = false
                if (setMonitoringSettings(client, ignSubscription, opcSubscription).not()) succeeded = false
                if (setMonitoringMode(client, ignSubscription, opcSubscription).not()) succeeded = false
            }
        }
        return succeeded
    }

    /**
     * Compares the desired interval with the interval last requested, and calls modifySubscription
     * only when they differ. For example, desired 500 against requested 1000 triggers a modify,
     * while desired 1000 against requested 1000 with a revised 1200 does not.
     */
    private suspend fun setPublishingInterval(
        client: OpcUaClient,
        ignSubscription: OpcUaSubscriptionModel.IgnitionSubscription,
        opcSubscription: UaSubscription,
    ): Boolean {
        var succeeded = true
        val ignRate = ignSubscription.publishingInterval
        val opcRate = opcSubscription.requestedPublishingInterval
        if (ignRate != opcRate) {
            try {
                logger.debug("Setting publishingInterval={} on subscription '{}'...", ignRate, ignSubscription.name)
                client.subscriptionManager.modifySubscription(opcSubscription.subscriptionId, ignRate).await()
                // Reads the revised interval from the subscription object after the modify
                // completes, and logs it only if it differs from the requested one.
                opcSubscription.revisedPublishingInterval.let { revisedPublishingInterval ->
                    if ((revisedPublishingInterval != ignRate)) {
                        logger.debug(
                            "Server revised publishing interval: {}ms -> {}ms",
                            ignRate,
                            revisedPublishingInterval,
                        )
                    }
                }
            } catch (ex: Exception) {
                logger.warn(
                    "Failed to set publishingInterval={} on subscription '{}': {}",
                    ignRate,
                    ignSubscription.name,
                    ex.message,
                    ex,
                )
                // The interval is compared again on the next synchronize.
                succeeded = false
            }
        }
        return succeeded
    }

    /**
     * Selects the server items whose requested sampling interval, clamped queue size or
     * timestamp-only filter differ from the Ignition settings. Modify requests for them are sent
     * in batches within the server limit. A single try covers all batches, so the first failing
     * batch stops the rest, and the whole count is logged.
     */
    private suspend fun setMonitoringSettings(
        client: OpcUaClient,
        ignSubscription: OpcUaSubscriptionModel.IgnitionSubscription,
        opcSubscription: UaSubscription,
    ): Boolean {

        val ab = AtomicBoolean(true)

        val filter = if (ignSubscription.includeTimestampOnlyChanges) {
            ExtensionObject.encode(
                client.staticSerializationContext,
                DataChangeFilter(
                    DataChangeTrigger.StatusValueTimestamp,
                    Unsigned.uint(DeadbandType.None.value),
                    0.0
                )
            )
        } else null

        // The items are taken from the server subscription itself, so items missing from the
        // Ignition map are still checked.
        val itemsToModify = opcSubscription.monitoredItems
            .filter { item ->
                val samplingIntervalMatches = item.requestedSamplingInterval == ignSubscription.samplingInterval
                // Comparing against the clamped value means a configured queue size of 0 matches
                // the 1 actually requested, so such items are not modified on every pass.
                val queueSizeMatches =
                    item.requestedQueueSize.toInt() == ignSubscription.queueSize.coerceAtLeast(1)
                (samplingIntervalMatches && queueSizeMatches &&
                    filterIncludesTimestampOnlyChanges(item) == ignSubscription.includeTimestampOnlyChanges).not()
            }
            .map { item ->
                val q = MonitoringParameters(
                    item.clientHandle,
                    ignSubscription.samplingInterval,
                    filter,
                    Unsigned.uint(ignSubscription.queueSize.coerceAtLeast(1)),
                    true
                )
                // Items are addressed by their server id, and each keeps its existing client
                // handle.
                MonitoredItemModifyRequest(item.monitoredItemId, q)
            }

        if (itemsToModify.isNotEmpty()) {
            try {
                val session = client.session.await()
                val operationLimits = session.getAttribute("ClientManager.OperationLimits") as OperationLimits
                val partitionSize = operationLimits.maxMonitoredItemsPerCall
                Lists.partition(itemsToModify, partitionSize).forEach { partition ->
                    logger.debug(
                        "Setting samplingInterval={}, queueSize={} on {} items on subscription '{}'...",
                        ignSubscription.samplingInterval,
                        ignSubscription.queueSize,
                        partition.size,
                        ignSubscription.name,
                    )
                    opcSubscription.modifyMonitoredItems(TimestampsToReturn.Both, partition).await()
                }
            } catch (ex: Exception) {
                logger.warn(
                    "Error setting samplingInterval={}, queueSize={} for {} items on subscription={}: {}",
                    ignSubscription.samplingInterval,
                    ignSubscription.queueSize,
                    itemsToModify.size,
                    ignSubscription.name,
                    ex.message,
                    ex,
                )
                ab.set(false)
            }
        }
        return ab.get()
    }

    /**
     * Switches every item that is not yet in Reporting mode to Reporting, which includes the
     * Sampling-mode items created in this synchronize. Items are sent in batches within the server
     * limit, and the first failing batch stops the rest.
     */
    private suspend fun setMonitoringMode(
        client: OpcUaClient,
        ignSubscription: OpcUaSubscriptionModel.IgnitionSubscription,
        opcSubscription: UaSubscription,
    ): Boolean {
        val ab = AtomicBoolean(true)
        val itemsToModify = opcSubscription.monitoredItems.filter { item ->
            item.monitoringMode != MonitoringMode.Reporting
        }
        if (itemsToModify.isNotEmpty()) {
            try {
                val session = client.session.await()
                val operationLimits = session.getAttribute("ClientManager.OperationLimits") as OperationLimits
                val partitionSize = operationLimits.maxMonitoredItemsPerCall
                Lists.partition(itemsToModify, partitionSize).forEach { partition ->
                    logger.debug(
                        "Setting MonitoringMode.Reporting on {} items on subscription '{}'...",
                        partition.size,
                        ignSubscription.name,
                    )
                    opcSubscription.setMonitoringMode(MonitoringMode.Reporting, partition).await()
                }
            } catch (ex: Exception) {
                logger.warn(
                    "Error setting MonitoringMode.Reporting for {} items on subscription={}: {}",
                    itemsToModify.size,
                    ignSubscription.name,
                    ex.message,
                    ex,
                )
                ab.set(false)
            }
        }
        return ab.get()
    }

    /**
     * Returns true only when the item's filter decodes to a DataChangeFilter with the
     * StatusValueTimestamp trigger. A missing filter, a filter that does not decode, or any other
     * filter type gives false. This matches the filter built in createMonitoredItems and
     * setMonitoringSettings.
     */
    private fun filterIncludesTimestampOnlyChanges(item: UaMonitoredItem): Boolean =
        item.monitoringFilter?.decodeOrNull(item.client.staticSerializationContext)
            ?.let { it as? DataChangeFilter }
            ?.let { it.trigger == DataChangeTrigger.StatusValueTimestamp } ?: false

    /**
     * Attached to each successfully created item; converts each DataValue the item delivers and
     * pushes it onto the Ignition node. It is an inner class so it can use the outer connection
     * name in its logger context.
     */
    private inner class DataValueConsumer(private val node: OpcSubscriptionNode, val item: UaMonitoredItem) :
        Consumer<DataValue> {
        private val logger: FixedContextLogger =
            LoggerFactory.getLogger("opcua.client.OpcUaConnection.DataValueConsumer").toFixedContextLogger(
                "connection-name" to connectionName
            )

        /**
         * There are three cases. A non-null value is set as the node's value. A null value with a
         * good status is still passed through as a value. Otherwise only the node's quality is set
         * from the status, and a missing status is treated as UNCERTAIN.
         */
        override fun accept(dv: DataValue) {
            val value = dv.value?.value
            if (value != null) {
                val qualifiedValue = dv.toQualifiedValue(item.client.dynamicSerializationContext)
                // The check skips building the log call when debug logging is off.
                if (logger.isDebugEnabled) {
                    logger.trace(::id) { "$node Value: $value, QV: $qualifiedValue" }
                }
                node.setValue(qualifiedValue)
            } else if (dv.statusCode?.isGood == true) {
                val qualifiedValue = dv.toQualifiedValue(item.client.dynamicSerializationContext)
                if (logger.isDebugEnabled) {
                    logger.trace(::id) { "$node Value: $value, QV: $qualifiedValue/${qualifiedValue.quality}" }
                }
                node.setValue(qualifiedValue)
            } else {
                val statusCode = dv.statusCode
                if (logger.isDebugEnabled) {
                    logger.trace(::id) { "$node StatusCode: $statusCode" }
                }
                node.setQuality((statusCode ?: StatusCode.UNCERTAIN).toQuality())
            }
        }

        /**
         * Referenced through ::id in the trace calls above; it supplies the item's node id in
         * parseable string form.
         */
        @Suppress("UNUSED")
        fun id(): String = item.readValueId.nodeId.toParseableString()
    }
}
