package com.garvozo.ignition.drivers.bacnet

import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.ConcurrentHashMultiset
import com.google.common.collect.ListMultimap
import com.google.common.collect.Maps
import com.google.common.collect.Multimaps
import com.garvozo.ignition.drivers.bacnet.settings.BacnetIpRemoteDeviceSettings
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.util.FixedContextLogger
import com.garvozo.ignition.gateway.opcua.util.SampledDataItem
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.serotonin.bacnet4j.event.DeviceEventAdapter
import com.serotonin.bacnet4j.type.constructed.PropertyValue
import com.serotonin.bacnet4j.type.constructed.StatusFlags
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.slf4j.LoggerFactory

class BacnetIpAddressSpace(
    server: OpcUaServer,
    composite: AddressSpaceComposite,
    internal val context: DeviceContext,
    internal val bacnetSettings: BacnetIpRemoteDeviceSettings
) : ManagedAddressSpaceFragmentWithLifecycle(server, composite) {

    internal val logger: FixedContextLogger = LoggerFactory.getLogger(javaClass)
        .toFixedContextLogger("device-name" to context.name)

    internal val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default)

    private val polledDataItems = mutableSetOf<DataItem>()
    internal val pollingModel = SubscriptionModel(server, this)
    internal val covModel = CovModel()

    object SpId {
        private val id = AtomicLong()

        // incrementAndGet starts at 1, so the first id issued is 1, never 0.
        fun next(): UnsignedInteger = UnsignedInteger(id.incrementAndGet())
    }

    interface CovListener {
        fun onValuesReceived(values: List<PropertyValue>)
    }

    override fun onDataItemsDeleted(items: List<DataItem>) {
        // Items are split by isCovEnabled, which reads the node's current attributes; an item
        // whose node lost its CoV key or listener since creation is routed to the polling side.
        items.groupBy { it.isCovEnabled() }.also { groupings ->
            groupings[true]?.also { list ->
                covModel.removeCovItems(list)
            }
            groupings[false]?.also {
                // Both the polled set and the polling model receive the full input list rather
                // than only the non-CoV group, so CoV items in the same batch are also passed to
                // them.
                polledDataItems.removeAll(items)
                pollingModel.onDataItemsDeleted(items)
            }
        }
    }

    override fun onMonitoringModeChanged(items: List<MonitoredItem>) {
        // Only DataItems are routed; other MonitoredItem kinds in the list are dropped here.
        items.filterIsInstance<DataItem>().groupBy { it.isCovEnabled() }.also { groupings ->
            groupings[true]?.also { list ->
                list.groupBy { it.isSamplingEnabled }.let {
                    it[true]?.also { list -> covModel.addCovItems(list) }
                    it[false]?.also { list -> covModel.removeCovItems(list) }
                }
            }
            groupings[false]?.also { pollingModel.onMonitoringModeChanged(it) }
        }
    }

    override fun createNodeFactory(): NodeFactory {
        return BacnetIpAddressSpaceCreateNodeFactoryClosure(nodeContext)
    }

    private fun NodeId.subNodeId(subId: String): NodeId {
        // Example: identifier "Dev1.AI1" with subId "Status" gives "Dev1.AI1.Status" in the same
        // namespace.
        val newIdentifier = "%s.%s".format(identifier, subId)
        return NodeId(namespaceIndex, newIdentifier)
    }

    // CoV applies only to Value reads of variable nodes that carry both a CoV key and a CoV listener.
    private fun DataItem.isCovEnabled(): Boolean {
        // node may be null; the safe casts then yield a null key and listener, so the item counts
        // as not CoV-enabled.
        val node = nodeManager[readValueId.nodeId]
        val key = node.let {
            it as? UaVariableNode
        }?.let {
            attributeTable[it, KEY_COV_KEY] as? CovKey
        }
        val listener = node.let {
            it as? UaVariableNode
        }?.let {
            attributeTable[it, KEY_COV_LISTENER] as? CovListener
        }

        // The device-level covEnabled setting overrides everything, sending every item to polling
        // when off.
        return bacnetSettings.covEnabled &&
                null != key &&
                null != listener &&
                readValueId.attributeId == AttributeId.Value.uid()
    }

    // Binds the node to the object's status flags so CoV notifications update it via getValue.
    private fun UaVariableNode.addAlarmStatusFlagCov(
        objectId: ObjectIdentifier,
        getValue: (StatusFlags) -> Boolean
    ) {
        set(KEY_COV_KEY, CovKey(objectId, PropertyIdentifier.statusFlags))
        set(KEY_COV_LISTENER, BacnetIpAddressSpaceAddAlarmStatusMembersAddAlarmStatusFlagCovClosure(this, getValue))
    }

    inner class CovModel : DeviceEventAdapter() {
        internal val logger: FixedContextLogger = LoggerFactory.getLogger(javaClass).toFixedContextLogger(
            "device-name" to context.name
        )

        /**
         * Each CovModel takes a fresh subscriber process id from the shared SpId counter, so
         * models within one JVM never reuse an id until the counter wraps.
         */
        internal val spId: UnsignedInteger = SpId.next()
        /**
         * Synchronized because listeners are read from BACnet notification threads while the actor
         * mutates them.
         */
        internal val covListeners: ListMultimap<CovKey, CovListener> =
            Multimaps.synchronizedListMultimap(ArrayListMultimap.create())

        private var heartbeatJob: Job? = null

        internal val renewalJobs: ConcurrentMap<ObjectIdentifier, Job> = Maps.newConcurrentMap()
        /**
         * A multiset counts how many items share one object id, so one object subscription can
         * serve several data items.
         */
        internal val subscribedIds: ConcurrentHashMultiset<ObjectIdentifier> = ConcurrentHashMultiset.create()
        internal val sampledDataItems: ConcurrentMap<DataItem, SampledDataItem> = Maps.newConcurrentMap()

        // Unbounded, lazily started actor that processes CoV messages one at a time.
        internal val messageChannel: SendChannel<Message> = coroutineScope.actor(
            capacity = Channel.UNLIMITED,
            start = CoroutineStart.LAZY,
            block = BacnetIpAddressSpaceCovModelMessageChannelClosure(this)
        )

        fun addCovItems(items: List<DataItem>) {
            // offer does not suspend; with an UNLIMITED channel it only fails once the actor is
            // closed, and the result is ignored, so requests made after shutdown are silently
            // discarded.
            messageChannel.offer(Message.Execute(BacnetIpAddressSpaceCovModelAddCovItemsClosure(this, items)))
        }
        fun removeCovItems(items: List<DataItem>) {
            messageChannel.offer(Message.Execute(BacnetIpAddressSpaceCovModelRemoveCovItemsClosure(this, items)))
        }
        fun modifyCovItems(items: List<DataItem>) {
            messageChannel.offer(Message.Execute(BacnetIpAddressSpaceCovModelModifyCovItemsClosure(this, items)))
        }

        /**
         * Suspends until the actor replies on the message's callback, so everything queued before
         * Shutdown is processed first.
         */
        suspend fun shutdown() {
            Message.Shutdown().apply {
                messageChannel.send(this)
                callback.receive()
            }
        }
    }

    companion object
}
