/*
 * Mirrors the tag-group subscriptions of an OpcSubscriptionModel onto OPC UA subscriptions of a
 * managed Milo client. Listener callbacks from the model parse group properties and post Message
 * objects, and a single lazy actor handles them one at a time, so subscription maps, qualities and
 * retry state change only in that coroutine's order. Synchronize requests first pass a conflated
 * debounce actor before reaching the main actor. A failed synchronization schedules a
 * Resynchronize on the shared executor with a growing delay. Qualities stored before a connection
 * loss are later restored or discarded, depending on the outcome of a ResendData call for each
 * subscription. startup registers the listener, and shutdown unregisters it and closes both
 * channels.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.google.common.collect.HashBasedTable
import com.google.common.collect.HashBiMap
import com.google.common.collect.Maps
import com.garvozo.ignition.common.config.PropertySet
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.config.types.OpcTagGroupProperties
import com.garvozo.ignition.gateway.opc.OpcSubscriptionModel
import com.garvozo.ignition.gateway.opc.OpcSubscriptionNode
import com.garvozo.ignition.gateway.opcua.server.api.OpcUaScheduledExecutor
import com.garvozo.ignition.gateway.opcua.util.DelaySequence
import com.garvozo.ignition.gateway.opcua.util.Managed
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaMonitoredItem
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaSubscription
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Collections
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class OpcUaSubscriptionModel(
    private val connectionName: String,
    private val managedClient: Managed<OpcUaClient>,
    private val subscriptionModel: OpcSubscriptionModel,
    coroutineScope: CoroutineScope
) {
    internal val logger: Logger = LoggerFactory.getLogger(javaClass)
        .toFixedContextLogger("connection-name" to connectionName)

    private val opcRateMsFallback = 1000
    private val queueSizeFallback = 1

    /**
     * The main actor has unlimited capacity, so offer succeeds while the channel is open. Lazy
     * start means its consumer coroutine begins on the first send or offer. Every handler below
     * runs inside this one loop, so no two handlers ever overlap.
     */
    private val messageChannel = coroutineScope.actor<Message>(
        capacity = Channel.UNLIMITED,
        start = CoroutineStart.LAZY
    ) {
        channel.consumeEach { onMessageReceived(it) }
    }

    /**
     * Debounces Synchronize requests. Because the channel is conflated, a burst of requests that
     * arrive while the loop is delaying collapses into the single latest one.
     */
    private val synchronizeChannel = coroutineScope.actor<Message.Synchronize>(
        capacity = Channel.CONFLATED,
        start = CoroutineStart.LAZY
    ) {
        // Forwarded synchronizations are spaced at least 8 seconds apart. Example: if the last
        // send was at t=0 and a request arrives at t=3s, the loop waits 250 ms, computes elapsed =
        // 3s, waits 5s more, and forwards at about t=8.25s.
        val frequency = TimeUnit.NANOSECONDS.convert(8, TimeUnit.SECONDS)
        var lastSend: Long = -1
        channel.consumeEach {
            val messageReceived = System.nanoTime()
            logger.debug("debounce: synchronize received")
            delay(250)
            val elapsedSinceLastSend = messageReceived - lastSend
            if (elapsedSinceLastSend < frequency) {
                // This branch runs only when elapsed is below frequency. The clamps therefore keep
                // the wait between 0 and 8 seconds even if elapsed were negative, which would
                // otherwise push frequency - elapsed past 8 s.
                val nanos: Long = (frequency - elapsedSinceLastSend).coerceAtLeast(0).coerceAtMost(frequency)
                delay(TimeUnit.MILLISECONDS.convert(nanos, TimeUnit.NANOSECONDS))
            }
            messageChannel.send(it)
            // The time is taken after the forward, and send does not suspend on the unlimited
            // channel.
            lastSend = System.nanoTime()
            logger.debug("debounce: synchronize sent")
        }
    }

    private val scheduledExecutor = OpcUaScheduledExecutor
    /**
     * Rows are subscription ids and columns are nodes. Each cell holds the quality a node had
     * before it was marked uncertain, for handleRefreshSubscriptionValues to restore or discard.
     */
    private val lastKnownQualities = HashBasedTable.create<UInteger, OpcSubscriptionNode, QualityCode>()
    private val delaySequence = DelaySequence()
    /**
     * Null means no resynchronization is pending. The compareAndSet in synchronizeSubscriptions
     * keeps at most one scheduled future here at a time.
     */
    private val resyncFuture = AtomicReference<ScheduledFuture<*>>()

    /**
     * Both maps are keyed by subscription name, and a name present in both ties a tag group to its
     * server subscription. The detail queries report only names found in both maps.
     */
    internal val ignitionSubscriptions: MutableMap<String, IgnitionSubscription> = Maps.newConcurrentMap()
    private val opcSubscriptions: MutableMap<String, UaSubscription> = Maps.newConcurrentMap()

    private val subscriptionSynchronizer = OpcUaSubscriptionSynchronizer(connectionName)

    fun startup() {
        subscriptionModel.addModelChangeListener(connectionName, modelChangeListener)
    }

    suspend fun shutdown() {
        subscriptionModel.removeModelChangeListener(connectionName, modelChangeListener)
        messageChannel.close()
        synchronizeChannel.close()
    }

    /**
     * Non-suspending entry point used by listener callbacks and the executor. It drops the message
     * silently once the main channel is closed. Synchronize is routed through the debounce actor,
     * and every other message goes straight to the main actor.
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
     * Unlike offerMessage, this suspending path sends every message, Synchronize included,
     * directly to the main actor without debouncing.
     */
    internal suspend fun sendMessage(message: Message) {
        if (!messageChannel.isClosedForSend) {
            messageChannel.send(message)
        }
    }

    private suspend fun onMessageReceived(message: Message): Unit =
        when (message) {
            is Message.ModelChange -> handleModelChange(message.function)
            is Message.RemoveSubscription -> handleRemoveSubscription(message.subscription, message.setUncertainQuality)
            Message.RefreshSubscriptionValues -> handleRefreshSubscriptionValues()
            Message.StoreLastKnownQualities -> handleStoreLastKnownQualities()
            Message.Synchronize -> handleSynchronize()
            Message.Resynchronize -> handleResynchronize()
            is Message.GetSubscriptionDetails -> handleGetSubscriptionDetails(message.deferredDetails)
            is Message.GetNodeDetails -> handleGetNodeDetails(message.subscriptionName, message.deferredDetails)
        }

    /**
     * The closure runs on the actor coroutine, so whatever it mutates is ordered with all the
     * other handlers.
     */
    private fun handleModelChange(function: () -> Unit) = function()

    private fun handleGetSubscriptionDetails(deferredDetails: CompletableDeferred<List<SubscriptionDetails>>) {
        // Inner join of the two maps: a tag group with no opcSubscriptions entry is left out. The
        // caller awaits the deferred after sending the message.
        deferredDetails.complete(
            ignitionSubscriptions.mapNotNull { (name, ignSub) ->
                opcSubscriptions[name]?.let { opcSub ->
                    SubscriptionDetails(
                        subscriptionName = name,
                        opcSubscriptionId = opcSub.subscriptionId,
                        opcRateMs = ignSub.tagGroupRate,
                        requestedPublishingInterval = opcSub.requestedPublishingInterval,
                        revisedPublishingInterval = opcSub.revisedPublishingInterval,
                        nodeCount = ignSub.nodes.size
                    )
                }
            }
        )
    }

    private fun handleGetNodeDetails(
        subscriptionName: String,
        deferredDetails: CompletableDeferred<List<NodeDetails>>
    ) {
        // An unknown name, or a name with no OPC subscription, completes with an empty list.
        deferredDetails.complete(
            ignitionSubscriptions[subscriptionName]?.let { ignSub ->
                opcSubscriptions[subscriptionName]?.let {
                    ignSub.nodes.map { subscriptionNode ->
                        val nodeId = subscriptionNode.nodeId
                        val monitoredItem = ignSub.monitoredItems[subscriptionNode]
                        // The status comes from the monitored item if one exists. Otherwise it is
                        // the recorded failure status, and BAD if the node has neither.
                        val statusCode = if (monitoredItem != null) {
                            monitoredItem.statusCode
                        } else {
                            ignSub.failedItems[subscriptionNode] ?: StatusCode.BAD
                        }

                        NodeDetails(
                            nodeId = nodeId,
                            status = statusCode,
                            clientHandle = monitoredItem?.clientHandle,
                            requestedSamplingInterval = monitoredItem?.requestedSamplingInterval,
                            revisedSamplingInterval = monitoredItem?.revisedSamplingInterval,
                            requestedQueueSize = monitoredItem?.requestedQueueSize,
                            revisedQueueSize = monitoredItem?.revisedQueueSize
                        )
                    }
                }
            } ?: emptyList()
        )
    }

    /**
     * For each subscription that has a server counterpart, stores each node's last quality under
     * the current subscription id, then marks every node Uncertain_LastKnownValue. A node with no
     * last value is still marked uncertain but gets no stored entry, so it cannot be restored
     * later.
     */
    private fun handleStoreLastKnownQualities() {
        logger.debug("handleStoreLastKnownQualities()")

        ignitionSubscriptions.values.forEach { ignSub ->
            opcSubscriptions[ignSub.name]?.let { opcSub ->
                val subscriptionId = opcSub.subscriptionId

                ignSub.nodes.forEach { subscriptionNode ->
                    subscriptionNode.lastSubscriptionValue?.let {
                        lastKnownQualities.put(subscriptionId, subscriptionNode, it.quality)
                    }

                    subscriptionNode.quality = QualityCode.Uncertain_LastKnownValue

                    if (logger.isTraceEnabled) {
                        logger.trace("setting quality Uncertain_LastUsableValue on " +
                                subscriptionNode.nodeSubscriptionDefinition.serverNodeId.nodeId)
                    }
                }
            }
        }
    }

    /**
     * Only the OPC-side mapping and the monitored items are dropped. The IgnitionSubscription and
     * its nodes stay, and a debounced Synchronize is then requested.
     */
    private fun handleRemoveSubscription(subscription: UaSubscription, setUncertainQuality: Boolean) {
        logger.debug("handleRemoveSubscription(subscriptionId=${subscription.subscriptionId})")

        // The iterator on a concurrent map supports remove. The break means at most one entry
        // matching the id is removed.
        val iter = opcSubscriptions.iterator()

        while (iter.hasNext()) {
            val (name, sub) = iter.next()

            if (sub.subscriptionId == subscription.subscriptionId) {
                val ignitionSubscription = ignitionSubscriptions[name]

                if (setUncertainQuality && ignitionSubscription != null) {
                    ignitionSubscription.nodes.forEach {
                        it.quality = QualityCode.Uncertain_LastKnownValue
                    }
                }

                ignitionSubscription?.monitoredItems?.clear()
                iter.remove()
                logger.debug("Removed subscription; id=${sub.subscriptionId}, name=$name")
                break
            }
        }

        offerMessage(Message.Synchronize)
    }

    private suspend fun handleSynchronize() {
        logger.debug("handleSynchronize()")
        synchronizeSubscriptions()
    }

    /**
     * The future reference is cleared first, so a failure in the coming synchronization can
     * schedule a new retry. The Synchronize goes through the debounce actor.
     */
    private fun handleResynchronize() {
        logger.debug("handleResynchronize()")

        resyncFuture.set(null)
        synchronizeChannel.offer(Message.Synchronize)
    }

    private suspend fun synchronizeSubscriptions() {
        // Any throwable, including failure to obtain the client from managedClient, counts as an
        // unsuccessful synchronization.
        val synchronized = try {
            val client = managedClient.get()
            subscriptionSynchronizer.synchronize(client, opcSubscriptions, ignitionSubscriptions)
        } catch (t: Throwable) {
            logger.debug("Synchronizing subscriptions failed: ${t.message}", t)
            false
        }

        // On failure, a Resynchronize is scheduled after delaySequence.next() seconds. If the
        // executor is shut down, control falls to the else branch and the sequence is reset
        // instead.
        if (!synchronized && !scheduledExecutor.isShutdown) {
            val delay = delaySequence.next()

            val future = scheduledExecutor.schedule(
                { offerMessage(Message.Resynchronize) },
                delay,
                TimeUnit.SECONDS
            )

            // If a retry is already pending, the new future is cancelled so only one remains,
            // although delaySequence has still advanced.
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
     * Any exception, including a failure to get the client, is swallowed, so the actor loop keeps
     * running.
     */
    private suspend fun handleRefreshSubscriptionValues() {
        try {
            handleRefreshSubscriptionValues(managedClient.get())
        } catch (e: Exception) {
            // ignored
        }
    }

    internal suspend fun handleRefreshSubscriptionValues(client: OpcUaClient) {
        // The ids are copied up front, so map changes during the awaited calls do not affect this
        // loop.
        val subscriptionIds = opcSubscriptions.values.map { it.subscriptionId }

        subscriptionIds.forEach { subscriptionId ->
            try {
                logger.debug("Calling ResendData for subscriptionId=${subscriptionId}")

                // Calls the standard Server ResendData method once per subscription. A good status
                // discards that subscription's stored qualities, and a bad status or exception
                // restores them to the nodes.
                client.call(
                    CallMethodRequest(
                        Identifiers.Server,
                        Identifiers.Server_ResendData,
                        arrayOf(Variant(subscriptionId))
                    )
                ).await().run {
                    if (!statusCode.isGood) {
                        logger.info("ResendData for subscriptionId=${subscriptionId} failed: $statusCode")
                        applyLastKnownQualities(subscriptionId)
                    } else {
                        logger.info("ResendData for subscriptionId=${subscriptionId} succeeded.")
                        clearLastKnownQualities(subscriptionId)
                    }
                }
            } catch (e: java.lang.Exception) {
                logger.info("ResendData for subscriptionId=${subscriptionId} failed: ${e.message}", e)
                applyLastKnownQualities(subscriptionId)
            }
        }

        // After the loop the whole table is emptied, including rows for ids that are no longer in
        // opcSubscriptions.
        lastKnownQualities.clear()
    }

    private fun applyLastKnownQualities(subscriptionId: UInteger) {
        logger.debug("handleApplyLastKnownQualities(subscriptionId=$subscriptionId)")

        // Finds the subscription name by a linear scan over opcSubscriptions. Table.remove returns
        // the stored code and deletes it, so each stored quality is applied at most once.
        opcSubscriptions.entries.firstOrNull { it.value.subscriptionId == subscriptionId }
            ?.key?.let { subscriptionName ->
                ignitionSubscriptions[subscriptionName]?.nodes?.forEach {
                    lastKnownQualities.remove(subscriptionId, it)?.let { code ->
                        it.quality = code
                    }
                }
            }
    }

    private fun clearLastKnownQualities(subscriptionId: UInteger?) {
        logger.debug("handleClearLastKnownQualities(subscriptionId=$subscriptionId)")

        // A null id clears the whole table, otherwise only that subscription's row.
        subscriptionId?.let {
            lastKnownQualities.row(it).clear()
        } ?: lastKnownQualities.clear()
    }

    /**
     * Holds one tag group's settings and node state. Volatile fields make setting updates visible
     * across threads. Each collection is synchronized on its own, so compound steps spanning
     * several collections are not atomic.
     */
    class IgnitionSubscription(
        val name: String,
        @Volatile var tagGroupRate: Int,
        @Volatile var queueSize: Int,
        @Volatile var samplingInterval: Double,
        @Volatile var publishingInterval: Double,
        @Volatile var includeTimestampOnlyChanges: Boolean
    ) {
        /**
         * The bidirectional map links a node to its monitored item and lets an item be looked up
         * back to its node. HashBiMap.put rejects a value that is already mapped to another key.
         */
        val monitoredItems = Maps.synchronizedBiMap<OpcSubscriptionNode, UaMonitoredItem>(HashBiMap.create())
        /**
         * Nodes whose monitored-item creation failed, with their status code, kept in insertion
         * order.
         */
        val failedItems = Collections.synchronizedMap(LinkedHashMap<OpcSubscriptionNode, StatusCode>())
        val nodes = Collections.synchronizedList(mutableListOf<OpcSubscriptionNode>())
    }

    /**
     * Callbacks only compute values and post messages. All state changes happen later on the actor
     * coroutine.
     */
    private val modelChangeListener = object : OpcSubscriptionModel.ModelChangeListener {
        override fun onSubscriptionCreated(subscriptionName: String, properties: PropertySet) {
            if (logger.isDebugEnabled) {
                logger.debug("onSubscriptionCreated: subscriptionName = [${subscriptionName}], " +
                        "properties = [${properties}]")
            }

            // The tag group rate falls back to 1000 ms when the property is absent.
            val tagGroupRate = properties.getNonNull(
                OpcTagGroupProperties.OpcRateMS,
                opcRateMsFallback
            ).toInt()

            val queueSize = properties.getNonNull(
                OpcUaTagGroupExtensionProperties.QUEUE_SIZE,
                queueSizeFallback
            ).toInt()

            // A negative sampling interval, the default -1, means use the tag group rate. Example:
            // with rate 500 and sampling -1, the result is 500.0.
            val samplingInterval = properties.getNonNull(
                OpcUaTagGroupExtensionProperties.SAMPLING_INTERVAL_MS,
                -1.0.toDouble()
            ).let { value ->
                if (value < 0) {
                    tagGroupRate.toDouble() // fallback to tag group rate
                } else {
                    value
                }
            }

            // Example: with rate 500 and no publishing interval set, coercePublishingInterval
            // returns 250.0.
            val publishingInterval = properties.getNonNull(
                OpcUaTagGroupExtensionProperties.PUBLISHING_INTERVAL_MS,
                -1.0.toDouble()
            ).let { coercePublishingInterval(it, tagGroupRate) }

            val includeTimestampOnlyChanges = properties.getNonNull(
                OpcUaTagGroupExtensionProperties.INCLUDE_TIMESTAMP_ONLY_CHANGES, false
            )

            offerMessage(
                Message.ModelChange(
                    OpcUaSubscriptionModelModelChangeListenerOnSubscriptionCreatedClosure1x2(
                        this@OpcUaSubscriptionModel,
                        subscriptionName,
                        tagGroupRate,
                        queueSize,
                        samplingInterval,
                        publishingInterval,
                        includeTimestampOnlyChanges
                    )
                )
            )
        }

        override fun onSubscriptionModified(subscriptionName: String, properties: PropertySet) {
            if (logger.isDebugEnabled) {
                logger.debug("onSubscriptionModified: subscriptionName = [${subscriptionName}], " +
                        "properties = [${properties}]")
            }

            // Uses the same property parsing and fallbacks as onSubscriptionCreated.
            val tagGroupRate = properties.getNonNull(
                OpcTagGroupProperties.OpcRateMS,
                opcRateMsFallback
            ).toInt()

            val queueSize = properties.getNonNull(
                OpcUaTagGroupExtensionProperties.QUEUE_SIZE,
                queueSizeFallback
            ).toInt()

            val samplingInterval = properties.getNonNull(
                OpcUaTagGroupExtensionProperties.SAMPLING_INTERVAL_MS,
                -1.0.toDouble()
            ).let { value ->
                if (value < 0) {
                    tagGroupRate.toDouble() // fallback to tag group rate
                } else {
                    value
                }
            }

            val publishingInterval = properties.getNonNull(
                OpcUaTagGroupExtensionProperties.PUBLISHING_INTERVAL_MS,
                -1.0.toDouble()
            ).let { coercePublishingInterval(it, tagGroupRate) }

            val includeTimestampOnlyChanges = properties.getNonNull(
                OpcUaTagGroupExtensionProperties.INCLUDE_TIMESTAMP_ONLY_CHANGES, false
            )

            offerMessage(
                Message.ModelChange(
                    OpcUaSubscriptionModelModelChangeListenerOnSubscriptionModifiedClosure1x2(
                        this@OpcUaSubscriptionModel,
                        subscriptionName,
                        tagGroupRate,
                        queueSize,
                        samplingInterval,
                        publishingInterval,
                        includeTimestampOnlyChanges
                    )
                )
            )
        }

        // Negative values become half the rate, clamped to 1..1000 ms. Example: rate 1 gives 0.5,
        // raised to 1.0; rate 5000 gives 2500, capped at 1000.0. A non-negative value passes
        // through unchanged, without clamping.
        private fun coercePublishingInterval(value: Double, rate: Int): Double =
            // -1 => Defaults to using half of the OpcRateMS property
            if (value < 0) (rate.div(2.0)).coerceAtLeast(1.0).coerceAtMost(1000.0) else value

        override fun onSubscriptionDeleted(subscriptionName: String) {
            if (logger.isDebugEnabled) {
                logger.debug("onSubscriptionDeleted: subscriptionName = [${subscriptionName}]")
            }

            offerMessage(
                Message.ModelChange(
                    OpcUaSubscriptionModelModelChangeListenerOnSubscriptionDeletedClosure1x2(
                        this@OpcUaSubscriptionModel,
                        subscriptionName
                    )
                )
            )
        }

        override fun onNodesCreated(subscriptionName: String, nodes: List<OpcSubscriptionNode>) {
            if (logger.isDebugEnabled) {
                logger.debug("onNodesCreated: subscriptionName = [${subscriptionName}], " +
                        "nodes.size = [${nodes.size}]")
            }

            offerMessage(
                Message.ModelChange(
                    OpcUaSubscriptionModelModelChangeListenerOnNodesCreatedClosure1x2(
                        nodes,
                        this@OpcUaSubscriptionModel,
                        subscriptionName
                    )
                )
            )
        }

        override fun onNodesModified(subscriptionName: String, nodes: List<OpcSubscriptionNode>) {
            if (logger.isDebugEnabled) {
                logger.debug("onNodesModified: subscriptionName = [${subscriptionName}], " +
                        "nodes.size = [${nodes.size}]")
            }

            // Modified nodes need no closure, only a debounced synchronization.
            offerMessage(Message.Synchronize)
        }

        override fun onNodesDeleted(subscriptionName: String, nodes: List<OpcSubscriptionNode>) {
            if (logger.isDebugEnabled) {
                logger.debug("onNodesDeleted: subscriptionName = [${subscriptionName}], " +
                        "nodes.size = [${nodes.size}]")
            }

            offerMessage(
                Message.ModelChange(
                    OpcUaSubscriptionModelModelChangeListenerOnNodesDeletedClosure1x2(
                        nodes,
                        this@OpcUaSubscriptionModel,
                        subscriptionName
                    )
                )
            )
        }
    }

    /**
     * The singleton objects compare by identity, which is what the == check in offerMessage relies
     * on. ModelChange equality depends on its function reference.
     */
    sealed class Message {
        data class ModelChange(val function: () -> Unit) : Message()

        data class RemoveSubscription(
            val subscription: UaSubscription,
            val setUncertainQuality: Boolean
        ) : Message()

        /**
         * The default deferred lets a caller keep a reference to it, send the message, and await
         * the reply.
         */
        data class GetSubscriptionDetails(
            val deferredDetails: CompletableDeferred<List<SubscriptionDetails>> = CompletableDeferred()
        ) : Message()

        data class GetNodeDetails(
            val subscriptionName: String,
            val deferredDetails: CompletableDeferred<List<NodeDetails>> = CompletableDeferred()
        ) : Message()

        object Synchronize : Message()
        object Resynchronize : Message()
        object StoreLastKnownQualities : Message()
        object RefreshSubscriptionValues : Message()
    }
}
