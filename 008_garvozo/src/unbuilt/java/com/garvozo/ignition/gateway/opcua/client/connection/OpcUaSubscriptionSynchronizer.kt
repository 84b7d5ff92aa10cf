/*
 * Reconciles the subscriptions and monitored items an OPC UA client holds on a server with the
 * desired ones kept as IgnitionSubscription objects, keyed by subscription name. synchronize runs
 * three passes in fixed order: subscription create and delete by comparing map keys, then
 * per-subscription item create and delete by comparing desired nodes with a node-to-item map, then
 * pushing interval and queue settings where they differ. Both maps passed in are shared mutable
 * state that the passes edit as server calls succeed, so later passes see earlier results.
 * Failures are logged and folded into a boolean result.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.google.common.collect.Lists
import com.google.common.collect.Sets
import com.garvozo.ignition.gateway.opc.OpcSubscriptionNode
import com.garvozo.ignition.gateway.opcua.client.OperationLimits
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaSubscriptionModel.IgnitionSubscription
import com.garvozo.ignition.gateway.opcua.util.FixedContextLogger
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.garvozo.ignition.gateway.opcua.util.toNodeId
import com.garvozo.ignition.gateway.opcua.util.toQualifiedValue
import com.garvozo.ignition.gateway.opcua.util.toQuality
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer
import kotlin.math.ceil
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaSubscription
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.serialization.SerializationContext
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ubyte
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemModifyRequest
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoringParameters
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Synchronizes two data structures; one representing the subscriptions and monitored items in the connection's data
 * model; the other representing the subscriptions and monitored items that actually exist in the server.
 *
 * ## Algorithm
 * The two sets, ignition and opc, are compared using set-math and a diff (four actions) are created.
 * The total amount of changes to synchronize is limited to what's actually changed as opposed to the full subscription
 * structure.
 */
internal class OpcUaSubscriptionSynchronizer(private val connectionName: String) {
    /**
     * Every message carries the connection name as fixed context, so logs from several connections
     * can be told apart.
     */
    private val logger: Logger = LoggerFactory.getLogger(this::class.java)
        .toFixedContextLogger("connection-name" to connectionName)

    /**
     * Complete synchronize of subscriptions and monitored items from scan class.
     *
     * This synchronizes the state of subscriptions in the scan class with the subscriptions in the driver. First
     * subscriptions without a corresponding driver subscription are created. Then driver subscriptions without
     * corresponding subscriptions in the scan class are deleted. Next monitored items for subscriptions are compared.
     * Scan class subscription items without a corresponding driver item are created. Driver items without scan class
     * subscription items are deleted. Finally the remaining monitored items for each subscription are checked for scan
     * class settings. The scan class is the single source of truth so if any settings such as sampling interval or
     * queue size are different, these values are updated on the driver to match the scan class.
     *
     * @return true if all actions succeed; false if any fail partially or as a whole
     */
    internal suspend fun synchronize(
        client: OpcUaClient,
        opcSubscriptions: MutableMap<String, UaSubscription>,
        ignitionSubscriptions: MutableMap<String, IgnitionSubscription>
    ): Boolean {
        // Each phase runs even if an earlier one failed; a failure only clears this flag, so the
        // caller sees false while the remaining work still proceeds.
        var isSuccess = true

        // The order matters: monitored items can only be created on subscriptions that exist in
        // opcSubscriptions, which the first phase fills, and settings are then compared on the
        // items the second phase leaves in place.
        var start = System.currentTimeMillis()
        if (!synchronizeSubscriptions(client, opcSubscriptions, ignitionSubscriptions)) {
            isSuccess = false
        }
        var took = System.currentTimeMillis() - start
        logger.debug("synchronizeSubscriptions() took ${took}ms")

        start = System.currentTimeMillis()
        if (!synchronizeMonitoredItems(client, opcSubscriptions, ignitionSubscriptions)) {
            isSuccess = false
        }
        took = System.currentTimeMillis() - start
        logger.debug("synchronizeMonitoredItems() took ${took}ms")

        start = System.currentTimeMillis()
        // Settings are only compared for names present in both maps, so a subscription whose
        // creation failed above is skipped here and tried again on the next call.
        if (!synchronizeSettings(client, 
                opcSubscriptions,
                ignitionSubscriptions)) {
            isSuccess = false
        }
        took = System.currentTimeMillis() - start
        logger.debug("synchronizeSettings() took ${took}ms")

        return isSuccess
    }

    /**
     * Synchronizes subscriptions.
     */
    private suspend fun synchronizeSubscriptions(
        client: OpcUaClient,
        opcSubscriptions: MutableMap<String, UaSubscription>,
        ignitionSubscriptions: MutableMap<String, IgnitionSubscription>
    ): Boolean {
        // Creation runs before deletion, and neither result stops the other from running; either
        // failure makes this return false.
        var allSync = true
        if (!createSubscriptions(client, opcSubscriptions, ignitionSubscriptions)) {
            allSync = false
        }
        if (!deleteSubscriptions(client, opcSubscriptions, ignitionSubscriptions)) {
            allSync = false
        }
        return allSync
    }

    /**
     * Creates subscriptions.
     */
    private suspend fun createSubscriptions(
        client: OpcUaClient,
        opcSubscriptions: MutableMap<String, UaSubscription>,
        ignitionSubscriptions: MutableMap<String, IgnitionSubscription>
    ): Boolean {
        val isSuccess = AtomicBoolean(true)

        val subscriptionsToCreate = Sets.difference(ignitionSubscriptions.keys, opcSubscriptions.keys)
        for (subName in subscriptionsToCreate) {
            // The !! holds because every name in the difference is a key of ignitionSubscriptions.
            val ignSubscription = ignitionSubscriptions[subName]!!
            try {
                logger.debug("Creating subscription '{}' @ {}ms...", subName, ignSubscription.rate)
                // The keep-alive count makes interval times count come to about 60000 ms: 1000 ms
                // gives ceil(60000 / 1000) = 60, 250 ms gives 240, and intervals of a minute or
                // more give 1 through coerceAtLeast.
                val requestedPublishingInterval = ignSubscription.publishingInterval.toDouble()
                val maxKeepAliveCount = uint(
                    ceil(1000.0 * 60.0 / requestedPublishingInterval)
                        .toInt()
                        .coerceAtLeast(1)
                )

                // Lifetime count is ten times the keep-alive count, so 60 gives 600 and the
                // minimum of 1 gives 10.
                val maxLifetimeCount = uint(maxKeepAliveCount.toInt() * 10)
                val maxNotificationsPerPublish = uint(0xFFFF)
                val isPublishingEnabled = true
                val priority = ubyte(0)

                val opcSubscription = client.subscriptionManager
                    .createSubscription(
                        requestedPublishingInterval,
                        maxLifetimeCount,
                        maxKeepAliveCount,
                        maxNotificationsPerPublish,
                        isPublishingEnabled,
                        priority
                    )
                    .await()

                // The server may revise the interval; the revised value is only logged here, and
                // setPublishingInterval later compares against the subscription's requested
                // interval instead.
                val revisedPublishingInterval = opcSubscription.revisedPublishingInterval
                if (revisedPublishingInterval != requestedPublishingInterval) {
                    logger.debug(
                        "Server revised publishing interval: {}ms -> {}ms",
                        requestedPublishingInterval, revisedPublishingInterval
                    )
                }

                // The subscription is stored only after the server call succeeds, so a name that
                // failed stays missing from opcSubscriptions and is created again by the next
                // synchronize.
                opcSubscriptions[subName] = opcSubscription
            } catch (e: Exception) {
                // A failure is logged and recorded, and the loop goes on with the remaining names.
                logger.warn("Failed to create subscription '{}': {}", subName, e.message, e)
                isSuccess.set(false)
            }
        }
        return isSuccess.get()
    }

    /**
     * Deletes subscriptions.
     */
    private suspend fun deleteSubscriptions(
        client: OpcUaClient,
        opcSubscriptions: MutableMap<String, UaSubscription>,
        ignitionSubscriptions: MutableMap<String, IgnitionSubscription>
    ): Boolean {
        val isSuccess = AtomicBoolean(true)

        // immutableCopy is needed because the loop removes names from opcSubscriptions, and a live
        // Sets.difference view would change under the iteration.
        val subscriptionsToDelete = Sets.difference(opcSubscriptions.keys, ignitionSubscriptions.keys).immutableCopy()
        for (subName in subscriptionsToDelete) {
            val opcSubscription = opcSubscriptions[subName]!!

            logger.debug("Deleting opcSubscription '{}'...", subName)
            try {
                // Local map entries are removed only after the server confirms the deletion, so a
                // failed delete keeps the entry for another attempt on the next pass.
                client.subscriptionManager
                    .deleteSubscription(opcSubscription.subscriptionId)
                    .await()

                opcSubscriptions.remove(subName)

                // If an Ignition entry exists under this name, it is removed as well and its nodes
                // are dropped from its monitoredItems map, under the same lock
                // synchronizeMonitoredItems takes.
                val ignitionSubscription = ignitionSubscriptions.remove(subName)
                if (ignitionSubscription != null) {
                    synchronized(ignitionSubscription.monitoredItems) {
                        ignitionSubscription.monitoredItems.keys.removeAll(ignitionSubscription.nodes)
                    }
                }
            } catch (e: Exception) {
                logger.warn("Failed to delete opcSubscription: '{}': {}", subName, e.message, e)
                isSuccess.set(false)
            }
        }
        return isSuccess.get()
    }

    /**
     * Synchronizes monitored items for all subscriptions.
     */
    private suspend fun synchronizeMonitoredItems(
        client: OpcUaClient,
        opcSubscriptions: MutableMap<String, UaSubscription>,
        ignitionSubscriptions: MutableMap<String, IgnitionSubscription>
    ): Boolean {
        val isSuccess = AtomicBoolean(true)

        // Only names present in both maps are processed; a name missing on either side, or a
        // server subscription that is not an OpcUaSubscription, is only logged as a warning.
        for (subName in ignitionSubscriptions.keys) {
            val ignSubscription = ignitionSubscriptions[subName]
            val opcSubscription = opcSubscriptions[subName] as? OpcUaSubscription
            if (ignSubscription != null && opcSubscription != null) {
                val nodesToCreate = Lists.newArrayList<OpcSubscriptionNode>()
                val nodesToDelete = Lists.newArrayList<OpcSubscriptionNode>()

                val start = System.currentTimeMillis()
                // The node list and the node-to-item map are read under the map's lock so the
                // differences come from one consistent snapshot; the server calls below run
                // outside the lock.
                synchronized(ignSubscription.monitoredItems) {
                    // Map entries whose item no longer exists on the server are dropped first, so
                    // their nodes count as missing and get recreated. Example: nodes {A, B, C},
                    // map {A→i1, B→i2, D→i4}, server items {i1, i4}: i2 is dropped leaving {A, D},
                    // so B and C are created and D is deleted.
                    val extraneousDataValueListeners = Sets.difference(
                        ignSubscription.monitoredItems.values,
                        opcSubscription.getMonitoredItems().toSet()
                    )

                    ignSubscription.monitoredItems.values.removeAll(extraneousDataValueListeners)

                    val ignNodes = ignSubscription.nodes.toSet()
                    val opcNodes = ignSubscription.monitoredItems.keys

                    // Sets.difference returns views; addAll copies them into the lists so the
                    // results stay fixed after the lock is released.
                    nodesToCreate.addAll(Sets.difference(ignNodes, opcNodes))

                    nodesToDelete.addAll(Sets.difference(opcNodes, ignNodes))
                }
                val took = System.currentTimeMillis() - start
                logger.debug("subscription=$subName calculating itemsToCreate and itemsToDelete took ${took}ms")

                logger.debug("subscription=$subName itemsToCreate.size()=${nodesToCreate.size}")
                // These loops only emit trace lines and change no state.
                for (node in nodesToCreate) {
                    logger.trace(
                        "creating item={} on subscription={}",
                        node.getNodeSubscriptionDefinition().serverNodeId.nodeId,
                        subName
                    )
                }
                logger.debug("subscription=$subName itemsToDelete.size()=${nodesToDelete.size}")
                for (node in nodesToDelete) {
                    logger.trace(
                        "deleting item={} on subscription={}",
                        node.getNodeSubscriptionDefinition().serverNodeId.nodeId,
                        subName
                    )
                }

                // Creation runs before deletion; both run even if the other fails, and either
                // failure makes this method return false.
                if (!createMonitoredItems(client, opcSubscriptions, ignSubscription, opcSubscription, nodesToCreate)) {
                    isSuccess.set(false)
                }
                if (!deleteMonitoredItems(client, opcSubscriptions, ignSubscription, opcSubscription, nodesToDelete)) {
                    isSuccess.set(false)
                }
            } else {
                logger.warn(
                    "subscriptionName={}, ignSubscription={}, opcSubscription={}",
                    subName,
                    ignSubscription,
                    opcSubscription
                )
            }
        }
        return isSuccess.get()
    }

    /**
     * Creates monitored items for a subscription.
     */
    private suspend fun createMonitoredItems(
        client: OpcUaClient,
        opcSubscriptions: MutableMap<String, UaSubscription>,
        ignSubscription: IgnitionSubscription,
        opcSubscription: UaSubscription,
        nodesToCreate: List<OpcSubscriptionNode>
    ): Boolean {
        // Empty input returns at once, so no session lookup or partitioning happens when there is
        // nothing to create.
        if (nodesToCreate.isEmpty()) {
            return true
        }

        val isSuccess = AtomicBoolean(true)

        val session = client.session.await()
        // The session must carry an OperationLimits value under this key; this lookup sits outside
        // the try, so an error here leaves the method as an exception rather than as a false
        // result.
        val operationLimits = session.getAttribute("ClientManager.OperationLimits") as OperationLimits
        val maxItemsPerCall = operationLimits.maxMonitoredItemsPerCall

        // Lists.partition splits into consecutive batches of at most maxItemsPerCall, e.g. 2500
        // nodes with a limit of 1000 give batches of 1000, 1000 and 500; the limit must be
        // positive or partition throws.
        val nodeLists: List<List<OpcSubscriptionNode>> = Lists.partition(nodesToCreate, maxItemsPerCall)

        nodeLists.forEach { nodeList ->
            val opcCreateItems = Lists.newArrayListWithCapacity<MonitoredItemCreateRequest>(nodeList.size)

            for (node in nodeList) {
                val sni = node.getNodeSubscriptionDefinition().serverNodeId
                // A node whose id cannot be resolved still gets a request, addressed to
                // NodeId.NULL_VALUE, so the requests keep the same order and count as nodeList,
                // which the callback below receives.
                val nodeId = sni.toNodeId(client).orElse(NodeId.NULL_VALUE)

                // Each item gets a fresh client handle; sampling interval is the Ignition rate,
                // the filter is null, the queue size is at least 1 (0 becomes 1), and
                // discardOldest is true.
                val monitoringParameters = MonitoringParameters(
                    opcSubscription.nextClientHandle(),
                    ignSubscription.rate.toDouble(),
                    null,
                    uint(ignSubscription.queueSize.coerceAtLeast(1)),
                    true
                )

                // Only the Value attribute is monitored, in Reporting mode, with no index range
                // and a null data encoding.
                val opcCreateItem = MonitoredItemCreateRequest(
                    ReadValueId(nodeId, AttributeId.Value.uid(), null, QualifiedName.NULL_VALUE),
                    MonitoringMode.Reporting,
                    monitoringParameters
                )

                opcCreateItems.add(opcCreateItem)
            }

            logger.debug("Creating {} items on subscription '{}'...", opcCreateItems.size, ignSubscription.name)
            try {
                // The callback object receives this batch's nodes, the Ignition subscription and
                // the shared isSuccess flag, whose final value this method returns.
                opcSubscription.createMonitoredItems(
                    TimestampsToReturn.Both,
                    opcCreateItems,
                    OpcUaSubscriptionSynchronizerCreateMonitoredItemsClosure2(this, nodeList, ignSubscription, isSuccess)
                ).await()
            } catch (e: Exception) {
                logger.warn(
                    "Failed to create {} items on subscription '{}': {}",
                    nodeList.size,
                    ignSubscription.name,
                    e.message,
                    e
                )

                // When a UaException can be extracted, it is mapped to a status code through
                // CreateMonitoredItemsStatusCode; otherwise StatusCode.BAD is used.
                val maybeUaException = UaException.extract(e)
                val statusCode =
                    maybeUaException
                        .map(CreateMonitoredItemsStatusCode)
                        .orElse(StatusCode.BAD)
                // For this one status, the server subscription is removed from opcSubscriptions
                // and the item map cleared, so the next synchronize creates the subscription again
                // and treats every node as missing; later batches in this loop still run.
                if (statusCode.value == 0x80280000L) {
                    opcSubscriptions.values.remove(opcSubscription)
                    ignSubscription.monitoredItems.clear()
                }
                isSuccess.set(false)
            }
        }
        return isSuccess.get()
    }

    /**
     * Deletes monitored items for a subscription.
     */
    private suspend fun deleteMonitoredItems(
        client: OpcUaClient,
        opcSubscriptions: MutableMap<String, UaSubscription>,
        ignSubscription: IgnitionSubscription,
        opcSubscription: UaSubscription,
        nodesToDelete: List<OpcSubscriptionNode>
    ): Boolean {
        if (nodesToDelete.isEmpty()) {
            return true
        }

        val isSuccess = AtomicBoolean(true)

        val session = client.session.await()
        val operationLimits = session.getAttribute("ClientManager.OperationLimits") as OperationLimits
        val maxItemsPerCall = operationLimits.maxMonitoredItemsPerCall

        val nodeLists: List<List<OpcSubscriptionNode>> = Lists.partition(nodesToDelete, maxItemsPerCall)
        
        for (nodeList in nodeLists) {
            try {
                logger.debug("Deleting {} items on subscription '{}'...", nodeList.size, ignSubscription.name)

                // Items are taken out of the local map before the server call, and nodes with no
                // mapped item are skipped; if none map, no delete request is sent at all.
                val monitoredItems = nodeList
                    .mapNotNullTo(Lists.newArrayList()) { node: OpcSubscriptionNode -> ignSubscription.monitoredItems.remove(node) }

                if (monitoredItems.isNotEmpty()) {
                    opcSubscription.deleteMonitoredItems(monitoredItems).await()
                }
                // The batch's nodes are also removed from the desired node list, whether or not
                // they had a mapped item.
                val nodes = ignSubscription.nodes
                nodes.removeAll(nodeList)
            } catch (e: Exception) {
                logger.warn(
                    "Failed to delete {} items on subscription '{}': {}",
                    nodeList.size,
                    ignSubscription.name,
                    e.message,
                    e
                )

                // The status is derived as in createMonitoredItems, through
                // DeleteMonitoredItemsStatusCode with StatusCode.BAD as the fallback.
                val maybeUaException = UaException.extract(e)
                val statusCode =
                    maybeUaException
                        .map(DeleteMonitoredItemsStatusCode)
                        .orElse(StatusCode.BAD)

                // As in createMonitoredItems, this status drops the server subscription and clears
                // the item map so that the next synchronize rebuilds both.
                if (statusCode.value == 0x80280000L) {
                    opcSubscriptions.values.remove(opcSubscription)
                    ignSubscription.monitoredItems.clear()
                }
                isSuccess.set(false)
            }

            // Failed-item records for the batch are cleared whether the delete succeeded or not.
            for (node in nodeList) {
                ignSubscription.failedItems.remove(node)
            }
        }
        return isSuccess.get()
    }

    /**
     * Synchronizes settings such as publishing interval, sampling rate and queue size.
     */
    private suspend fun synchronizeSettings(
        client: OpcUaClient,
        opcSubscriptions: MutableMap<String, UaSubscription>,
        ignitionSubscriptions: MutableMap<String, IgnitionSubscription>
    ): Boolean {
        var isSuccess = true
        // Only names present in both maps are compared; any others are skipped here without a
        // warning.
        for (subscriptionName in ignitionSubscriptions.keys) {
            val ignSubscription = ignitionSubscriptions[subscriptionName]
            val opcSubscription = opcSubscriptions[subscriptionName]

            if (ignSubscription != null && opcSubscription != null) {
                if (!setPublishingInterval(client, ignSubscription, opcSubscription))
                    isSuccess = false

                if (!setMonitoringSettings(client, ignSubscription, opcSubscription))
                    isSuccess = false
            }
        }
        return isSuccess
    }


    /**
     * Compares with the subscription's requested interval, not the revised one, so a server
     * revision alone does not make the values differ. Example: a publishingInterval of 1000
     * against a requested 500 sends one modify of 1000; equal values send nothing and return true.
     */
    private suspend fun setPublishingInterval(
        client: OpcUaClient,
        ignSubscription: IgnitionSubscription,
        opcSubscription: UaSubscription
    ): Boolean {
        var isSuccess = true
        val ignRate = ignSubscription.publishingInterval.toDouble()
        val opcRate = opcSubscription.requestedPublishingInterval
        if (ignRate != opcRate) {
            try {
                logger.debug("Setting publishingInterval={} on subscription '{}'...", ignRate, ignSubscription.name)
                client.subscriptionManager
                    .modifySubscription(opcSubscription.subscriptionId, ignRate)
                    .await()

                val revisedPublishingInterval = opcSubscription.revisedPublishingInterval
                if (revisedPublishingInterval != ignRate) {
                    logger.debug(
                        "Server revised publishing interval: {}ms -> {}ms",
                        ignRate, revisedPublishingInterval
                    )
                }
            } catch (e: Exception) {
                logger.warn(
                    "Failed to set publishingInterval={} on subscription '{}': {}",
                    ignRate, ignSubscription.name, e.message, e
                )
                isSuccess = false
            }
        }
        return isSuccess
    }


    /**
     * Builds modify requests that keep each item's id and client handle but carry the Ignition
     * rate and coerced queue size, then sends them in batches of at most maxMonitoredItemsPerCall.
     */
    private suspend fun setMonitoringSettings(
        client: OpcUaClient,
        ignSubscription: IgnitionSubscription,
        opcSubscription: UaSubscription
    ): Boolean {
        val isSuccess = AtomicBoolean(true)

        // Only items whose sampling interval or queue size differ from the Ignition settings are modified.
        val opcModifyItems: List<MonitoredItemModifyRequest> = opcSubscription.getMonitoredItems()
            .filter { monitoredItem ->
                val samplingRate = monitoredItem.requestedSamplingInterval
                // Queue size is compared after the same coercion used at creation: with an
                // Ignition queue size of 0 the target is 1, so an item whose requested queue size
                // is 1 is left alone.
                val queueSize = monitoredItem.requestedQueueSize.toInt()
                (samplingRate != ignSubscription.rate.toDouble()) || (queueSize != ignSubscription.queueSize.coerceAtLeast(
                    1
                ))
            }
            .map { monitoredItem ->
                MonitoredItemModifyRequest(
                    monitoredItem.monitoredItemId,
                    MonitoringParameters(
                        monitoredItem.clientHandle,
                        ignSubscription.rate.toDouble(),
                        null,
                        uint(ignSubscription.queueSize.coerceAtLeast(1)),
                        true
                    )
                )
            }


        // One try wraps every batch, so an exception stops the remaining batches and the warning
        // reports the full item count.
        if (opcModifyItems.isNotEmpty()) {
            try {

                val session = client.session.await()
                val operationLimits = session.getAttribute("ClientManager.OperationLimits") as OperationLimits
                val maxItemsPerCall = operationLimits.maxMonitoredItemsPerCall

                val nodeLists: List<List<MonitoredItemModifyRequest>> =
                    Lists.partition(opcModifyItems, maxItemsPerCall)

                for (partition in nodeLists) {
                    logger.debug(
                        "Setting samplingInterval={}, queueSize={} on {} items on subscription '{}'...",
                        ignSubscription.rate,
                        ignSubscription.queueSize,
                        partition.size,
                        ignSubscription.name
                    )
                    opcSubscription.modifyMonitoredItems(TimestampsToReturn.Both, partition).await()
                }

            } catch (e: Exception) {
                logger.warn(
                    "Error setting samplingInterval={}, queueSize={} for {} items on subscription={}: {}",
                    ignSubscription.rate,
                    ignSubscription.queueSize,
                    opcModifyItems.size,
                    ignSubscription.name,
                    e.message,
                    e
                )
                isSuccess.set(false)
            }
        }
        return isSuccess.get()
    }

    /**
     * Feeds one monitored item's incoming values into its OpcSubscriptionNode; item is exposed to
     * callers, and context is passed to toQualifiedValue for each conversion.
     */
    internal inner class DataValueConsumer(
        private val node: OpcSubscriptionNode,
        val item: UaMonitoredItem,
        private val context: SerializationContext
    ) : Consumer<DataValue> {

        /**
         * A separately named logger, also tagged with the enclosing synchronizer's connection
         * name, which this inner class can read.
         */
        private val logger: FixedContextLogger = LoggerFactory.getLogger("opcua.client.OpcUaConnection.DataValueConsumer")
            .toFixedContextLogger("connection-name" to connectionName)

        /**
         * Three cases: non-null content is converted and set as a value; null content with a good
         * status is still converted and set; anything else, including a missing status, sets only
         * a quality, with StatusCode.UNCERTAIN used when the status is null.
         */
        override fun accept(dv: DataValue) {
            val value = dv.value
            val content = value?.value
            if (content != null) {
                val qualifiedValue = dv.toQualifiedValue(context)
                if (logger.isDebugEnabled) {
                    logger.trace(
                        arrayOf(OpcUaSubscriptionSynchronizerDataValueConsumerAcceptClosure(this)),
                        OpcUaSubscriptionSynchronizerDataValueConsumerAcceptClosure2(this, content, qualifiedValue)
                    )
                }
                node.setValue(qualifiedValue)
            } else {
                val statusCode = dv.statusCode
                if (statusCode != null && statusCode.isGood) {
                    val qualifiedValue = dv.toQualifiedValue(context)
                    if (logger.isDebugEnabled) {
                        logger.trace(
                            arrayOf(OpcUaSubscriptionSynchronizerDataValueConsumerAcceptClosure3(this)),
                            OpcUaSubscriptionSynchronizerDataValueConsumerAcceptClosure4(this, content, qualifiedValue)
                        )
                    }
                    node.setValue(qualifiedValue)
                } else {
                    if (logger.isDebugEnabled) {
                        logger.trace(
                            arrayOf(OpcUaSubscriptionSynchronizerDataValueConsumerAcceptClosure5(this)),
                            OpcUaSubscriptionSynchronizerDataValueConsumerAcceptClosure6(this, statusCode)
                        )
                    }
                    node.setQuality((statusCode ?: StatusCode.UNCERTAIN).toQuality())
                }
            }
        }

        // Return the Node ID from the underlying monitored item.
        fun id(): String {
            // Uses the node id from the item's ReadValueId, in its parseable string form.
            return item.readValueId.nodeId.toParseableString()
        }
    }
}
