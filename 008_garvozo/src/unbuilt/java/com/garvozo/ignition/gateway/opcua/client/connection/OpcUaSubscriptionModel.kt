/*
 * Keeps one connection's Ignition subscriptions in step with OPC UA subscriptions on a Milo client
 * by sending the work through a single-consumer actor. Model changes, removals, sync requests,
 * quality bookkeeping and detail queries arrive as Message values. onMessageReceived handles them
 * one at a time, so the two subscription maps are changed in order. Synchronize requests first
 * pass through a second, debouncing actor. Failed synchronizations are retried through a scheduled
 * executor, with delays taken from a DelaySequence. startup registers the model listener, and
 * shutdown removes it and closes both channels, after which offerMessage and sendMessage drop
 * messages.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.google.common.collect.BiMap
import com.google.common.collect.HashBasedTable
import com.google.common.collect.HashBiMap
import com.google.common.collect.Maps
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.gateway.opc.OpcSubscriptionModel
import com.garvozo.ignition.gateway.opc.OpcSubscriptionNode
import com.garvozo.ignition.gateway.opcua.server.api.OpcUaScheduledExecutor
import com.garvozo.ignition.gateway.opcua.util.DelaySequence
import com.garvozo.ignition.gateway.opcua.util.Managed
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import java.util.Collections
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class OpcUaSubscriptionModel(
    private val connectionName: String,
    private val managedClient: Managed<OpcUaClient>,
    private val subscriptionModel: OpcSubscriptionModel,
    coroutineScope: CoroutineScope
) {

    /**
     * Units of work for the message actor; the Get* variants carry a CompletableDeferred that the
     * handler completes, so a caller can await the answer.
     */
    internal sealed class Message {
        data class ModelChange(
            val function: () -> Unit
        ) : Message()

        data class RemoveSubscription(
            val subscription: UaSubscription
        ) : Message()

        object Synchronize : Message()

        object Resynchronize : Message()

        object StoreLastKnownQualities : Message()

        object RefreshSubscriptionValues : Message()

        data class GetSubscriptionDetails(
            val deferredDetails: CompletableDeferred<List<SubscriptionDetails>> = CompletableDeferred()
        ) : Message()

        data class GetNodeDetails(
            val subscriptionName: String,
            val deferredDetails: CompletableDeferred<List<NodeDetails>> = CompletableDeferred()
        ) : Message()

    }

    /**
     * Per-name record of requested rate, queue size and publishing interval, plus the nodes wanted
     * and their outcome; fields are volatile or synchronized because other threads may read them.
     */
    internal class IgnitionSubscription(
        val name: String,
        @Volatile
        var rate: Int,
        @Volatile
        var queueSize: Int,
        @Volatile
        var publishingInterval: Double
    ) {
        /**
         * A BiMap, so each node maps to at most one monitored item and each item back to one node.
         */
        val monitoredItems: BiMap<OpcSubscriptionNode, UaMonitoredItem> = Maps.synchronizedBiMap(HashBiMap.create())
        /**
         * Status codes for nodes that have no monitored item; handleGetNodeDetails reads it as a
         * fallback.
         */
        val failedItems: MutableMap<OpcSubscriptionNode, StatusCode> = Collections.synchronizedMap(mutableMapOf())
        val nodes: MutableList<OpcSubscriptionNode> = Collections.synchronizedList(mutableListOf())
    }

    internal val logger: Logger = LoggerFactory.getLogger(this::class.java).toFixedContextLogger(
        "connection-name" to connectionName
    )

    internal val opcRateMsFallback = 1000

    internal val publishingIntervalMsFallback = 1.0

    internal val queueSizeFallback = 1

    /**
     * Unlimited capacity means offer never fails while the channel is open; lazy start means the
     * consumer coroutine launches on the first send or offer.
     */
    private val messageChannel: SendChannel<Message> = coroutineScope.actor(
        capacity = Channel.UNLIMITED,
        start = CoroutineStart.LAZY
    ) {
        channel.consumeEach {
            onMessageReceived(it)
        }
    }

    /**
     * Capacity -1 is Channel.CONFLATED: Synchronize requests that arrive while this debouncer is
     * waiting collapse into one pending request.
     */
    private val synchronizeChannel: SendChannel<Message.Synchronize> = coroutineScope.actor(
        capacity = -1,
        start = CoroutineStart.LAZY
    ) {
        // Minimum spacing between forwarded Synchronize messages: 8 s, i.e. 8_000_000_000 ns;
        // lastSend = -1 makes the first request count as long overdue.
        val frequency = TimeUnit.NANOSECONDS.convert(8L, TimeUnit.SECONDS)
        var lastSend = -1L
        channel.consumeEach {
            val messageReceived = System.nanoTime()
            logger.debug("debounce: synchronize received")
            // Fixed 250 ms settle time applied to every request, before the spacing check.
            delay(250L)
            val elapsedSinceLastSend = messageReceived - lastSend
            // Example: a request received 3 s after the last send waits 250 ms, then 8 - 3 = 5 s
            // more; a request received 10 s later only waits the 250 ms.
            if (elapsedSinceLastSend < frequency) {
                val delayNanos = (frequency - elapsedSinceLastSend).coerceAtLeast(0L)
                    .coerceAtMost(frequency)
                val delay = TimeUnit.MILLISECONDS.convert(delayNanos, TimeUnit.NANOSECONDS)
                delay(delay)
            }
            messageChannel.send(it)
            lastSend = System.nanoTime()
            logger.debug("debounce: synchronize sent")
        }
    }

    private val scheduledExecutor = OpcUaScheduledExecutor

    /**
     * Qualities saved before a refresh, keyed by subscription id and node, so that a failed
     * ResendData can put them back.
     */
    private val lastKnownQualities = HashBasedTable.create<UInteger, OpcSubscriptionNode, QualityCode>()

    private val delaySequence = DelaySequence()

    /**
     * Holds at most one pending retry; it is cleared only when Resynchronize is handled.
     */
    private val resyncFuture = AtomicReference<ScheduledFuture<*>>()

    /**
     * Ignition and OPC subscriptions are paired by the same name key in these two maps.
     */
    internal val ignitionSubscriptions: MutableMap<String, IgnitionSubscription> = Maps.newConcurrentMap()

    private val opcSubscriptions: MutableMap<String, UaSubscription> = Maps.newConcurrentMap()

    private val subscriptionSynchronizer = OpcUaSubscriptionSynchronizer(connectionName)

    private val modelChangeListener = OpcUaSubscriptionModelModelChangeListenerClosure(this)

    fun startup() {
        subscriptionModel.addModelChangeListener(
            connectionName,
            modelChangeListener
        )
    }

    suspend fun shutdown() {
        subscriptionModel.removeModelChangeListener(
            connectionName,
            modelChangeListener
        )
        messageChannel.close()
        synchronizeChannel.close()
    }

    /**
     * Non-suspending entry point. Synchronize is routed through the debouncer, and everything else
     * goes straight to the actor; the result of offer is ignored.
     */
    internal fun offerMessage(message: Message) {
        if (messageChannel.isClosedForSend) return
        if (message == Message.Synchronize) {
            synchronizeChannel.offer(Message.Synchronize)
        } else {
            messageChannel.offer(message)
        }
    }

    /**
     * Unlike offerMessage, a Synchronize sent here skips the debouncer.
     */
    internal suspend fun sendMessage(message: Message) {
        if (messageChannel.isClosedForSend) return
        messageChannel.send(message)
    }

    internal suspend fun onMessageReceived(it: Message) {
        when (it) {
            is Message.ModelChange -> handleModelChange(it.function)
            is Message.RemoveSubscription -> handleRemoveSubscription(it.subscription)
            Message.RefreshSubscriptionValues -> handleRefreshSubscriptionValues()
            Message.StoreLastKnownQualities -> handleStoreLastKnownQualities()
            Message.Synchronize -> handleSynchronize()
            Message.Resynchronize -> handleResynchronize()
            is Message.GetSubscriptionDetails -> handleGetSubscriptionDetails(it.deferredDetails)
            is Message.GetNodeDetails -> handleGetNodeDetails(it.subscriptionName, it.deferredDetails)
        }
    }

    /**
     * Runs the supplied change on the actor, so it is ordered with all other handlers.
     */
    private fun handleModelChange(function: () -> Unit) {
        function()
    }

    /**
     * Only names that have both an Ignition and an OPC subscription are reported.
     */
    private fun handleGetSubscriptionDetails(deferredDetails: CompletableDeferred<List<SubscriptionDetails>>) {
        val details = ignitionSubscriptions.mapNotNull { (name, ignSub) ->
            opcSubscriptions[name]?.let { opcSub ->
                SubscriptionDetails(
                    name = name,
                    subscriptionId = opcSub.subscriptionId,
                    requestedRate = ignSub.rate,
                    requestedPublishingInterval = opcSub.requestedPublishingInterval,
                    revisedPublishingInterval = opcSub.revisedPublishingInterval,
                    nodeCount = ignSub.nodes.size
                )
            }
        }
        deferredDetails.complete(details)
    }

    private fun handleGetNodeDetails(
        subscriptionName: String,
        deferredDetails: CompletableDeferred<List<NodeDetails>>
    ) {
        // If either side is missing for the name, the result is an empty list.
        val ignSub = ignitionSubscriptions[subscriptionName]
        val opcSub = opcSubscriptions[subscriptionName]
        val details = if (ignSub != null && opcSub != null) {
            ignSub.nodes.map { node ->
                val nodeId = node.nodeId
                val monitoredItem = ignSub.monitoredItems[node]
                // Status comes from the monitored item if there is one, otherwise from
                // failedItems, otherwise BAD.
                val statusCode = if (monitoredItem != null) {
                    monitoredItem.statusCode
                } else {
                    ignSub.failedItems[node] ?: StatusCode.BAD
                }
                NodeDetails(
                    nodeId = nodeId,
                    statusCode = statusCode,
                    clientHandle = monitoredItem?.clientHandle,
                    requestedSamplingInterval = monitoredItem?.requestedSamplingInterval,
                    revisedSamplingInterval = monitoredItem?.revisedSamplingInterval,
                    requestedQueueSize = monitoredItem?.requestedQueueSize,
                    revisedQueueSize = monitoredItem?.revisedQueueSize
                )
            }
        } else emptyList()
        deferredDetails.complete(details)
    }

    /**
     * Saves each node's last value quality, then marks every node Uncertain_LastKnownValue. Nodes
     * with no last value are marked too, but nothing is saved for them to restore.
     */
    private fun handleStoreLastKnownQualities() {
        logger.debug("handleStoreLastKnownQualities()")
        ignitionSubscriptions.values.forEach { subscription ->
            opcSubscriptions[subscription.name]?.also { opcSubscription ->
                val subscriptionId = opcSubscription.subscriptionId
                subscription.nodes.forEach { node ->
                    node.lastSubscriptionValue?.also { dataValue ->
                        lastKnownQualities.put(subscriptionId, node, dataValue.quality)
                    }
                    node.quality = QualityCode.Uncertain_LastKnownValue
                    if (logger.isTraceEnabled) {
                        logger.trace("setting quality Uncertain_LastUsableValue on ${node.nodeSubscriptionDefinition.serverNodeId.nodeId}")
                    }
                }
            }
        }
    }

    /**
     * Removes the OPC entry whose id matches and stops at the first match. Only the monitored
     * items of the paired Ignition subscription are cleared; its nodes stay.
     */
    private fun handleRemoveSubscription(subscription: UaSubscription) {
        logger.debug("handleRemoveSubscription(subscriptionId=${subscription.subscriptionId})")
        with(opcSubscriptions.entries.iterator()) {
            while (hasNext()) {
                val (name, sub) = next()
                if (sub.subscriptionId == subscription.subscriptionId) {
                    ignitionSubscriptions[name]?.apply {
                        monitoredItems.clear()
                    }
                    remove()
                    logger.debug("Removed subscription; id=${sub.subscriptionId}, name=$name")
                    break
                }
            }
        }
        // Requests a synchronize through the debouncer, even when no entry matched.
        offerMessage(Message.Synchronize)
    }

    internal suspend fun handleSynchronize() {
        logger.debug("handleSynchronize()")
        synchronizeSubscriptions()
    }

    /**
     * Clearing the future first lets synchronizeSubscriptions schedule a new retry if this attempt
     * fails.
     */
    private fun handleResynchronize() {
        logger.debug("handleResynchronize()")
        resyncFuture.set(null)
        synchronizeChannel.offer(Message.Synchronize)
    }

    /**
     * A thrown exception counts as a failed synchronization. A failure schedules a retry with the
     * next delay; a success, or a shut-down executor, resets the sequence.
     */
    internal suspend fun synchronizeSubscriptions() {
        val synchronized = try {
            subscriptionSynchronizer.synchronize(
                client = managedClient.get(),
                opcSubscriptions = opcSubscriptions,
                ignitionSubscriptions = ignitionSubscriptions
            )
        } catch (t: Throwable) {
            logger.debug("Synchronizing subscriptions failed: ${t.message}", t)
            false
        }
        if (!synchronized && !scheduledExecutor.isShutdown) {
            val delay = delaySequence.next()
            val future = scheduledExecutor.schedule(
                OpcUaSubscriptionModelSynchronizeSubscriptionsFutureClosure(this),
                delay,
                TimeUnit.SECONDS
            )
            // If a retry is already pending, the new one is cancelled, so only one is ever
            // outstanding.
            if (!resyncFuture.compareAndSet(null, future)) {
                future.cancel(false)
                logger.debug("synchronized=$synchronized; next re-synchronization already scheduled")
            } else {
                logger.debug("synchronized=$synchronized; next re-synchronization in $delay seconds")
            }
        } else {
            delaySequence.reset()
        }
    }

    /**
     * Failures here, including from getting the client, are swallowed.
     */
    internal suspend fun handleRefreshSubscriptionValues() {
        try {
            handleRefreshSubscriptionValues(managedClient.get())
        } catch (ignored: Exception) {
            // failures are ignored
        }
    }

    /**
     * Asks the server's ResendData method to resend values for each current OPC subscription,
     * restoring saved qualities where that fails. Ids are copied first so the loop is not affected
     * if the map changes during the awaited calls.
     */
    internal suspend fun handleRefreshSubscriptionValues(client: OpcUaClient) {
        opcSubscriptions.values.map { it.subscriptionId }.forEach { subscriptionId ->
            try {
                logger.debug("Calling ResendData for subscriptionId=$subscriptionId")
                val request = CallMethodRequest(
                    Identifiers.Server,
                    Identifiers.Server_ResendData,
                    arrayOf(
                        Variant(subscriptionId)
                    )
                )
                val result = client.call(request).await()
                if (result.statusCode.isGood) {
                    logger.info("ResendData for subscriptionId=$subscriptionId succeeded.")
                    // After a successful resend the saved qualities for this subscription are
                    // dropped, so the nodes stay uncertain until new values arrive.
                    clearLastKnownQualities(subscriptionId)
                } else {
                    logger.info("ResendData for subscriptionId=$subscriptionId failed: ${result.statusCode}")
                    // A bad status and an exception are handled the same way: the saved qualities
                    // go back onto the nodes.
                    applyLastKnownQualities(subscriptionId)
                }
            } catch (ex: Exception) {
                logger.info("ResendData for subscriptionId=$subscriptionId failed: ${ex.message}", ex)
                applyLastKnownQualities(subscriptionId)
            }
        }
        // Any entries left over, e.g. for subscriptions no longer in opcSubscriptions, are
        // discarded.
        lastKnownQualities.clear()
    }

    /**
     * Finds the subscription name by its id, then moves each node's saved quality back onto the
     * node, removing it from the table as it goes.
     */
    private fun applyLastKnownQualities(subscriptionId: UInteger) {
        logger.debug("handleApplyLastKnownQualities(subscriptionId=$subscriptionId)")
        opcSubscriptions.entries.firstOrNull { it.value.subscriptionId == subscriptionId }?.key
            ?.also { subscriptionName ->
                ignitionSubscriptions[subscriptionName]?.also { subscription ->
                    subscription.nodes.forEach { node ->
                        lastKnownQualities.remove(subscriptionId, node)?.apply {
                            node.quality = this
                        }
                    }
                }
            }
    }

    /**
     * A null id clears the whole table; a non-null id clears only that subscription's row.
     */
    private fun clearLastKnownQualities(subscriptionId: UInteger?) {
        logger.debug("handleClearLastKnownQualities(subscriptionId=$subscriptionId)")
        subscriptionId?.apply {
            lastKnownQualities.row(this).clear()
        } ?: run {
            lastKnownQualities.clear()
        }
    }

}
