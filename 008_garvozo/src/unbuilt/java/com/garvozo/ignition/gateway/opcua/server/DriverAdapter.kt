/*
 * Adapts a driver to the OPC UA server's Device interface, giving it a private node manager with a
 * device folder linked under the context's root node. Nodes are built lazily through the driver
 * whenever an address is browsed, read, written or subscribed. Data item changes from the server
 * go into a locked subscription model, which forwards them to listeners the driver registers.
 * startup must run before any call that touches the driver, because it creates the driver,
 * registers it by name and registers the node manager with the server; shutdown undoes these steps
 * in reverse. Reads and writes are split into groups whose futures finish the server's context.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.google.common.collect.ImmutableList
import com.google.common.collect.Maps
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.server.api.OpcUaExecutor
import com.garvozo.ignition.gateway.opcua.server.api.future
import com.garvozo.ignition.gateway.opcua.util.groupMapCollate
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.garvozo.ignition.gateway.util.GroupMapCollate
import com.garvozo.xopc.driver.api.BrowseOperation
import com.garvozo.xopc.driver.api.Driver
import com.garvozo.xopc.driver.api.DriverContext
import com.garvozo.xopc.driver.api.DriverSubscriptionModel
import com.garvozo.xopc.driver.api.PollingMetrics
import com.garvozo.xopc.driver.api.configuration.DriverType
import com.garvozo.xopc.driver.api.items.ReadItem
import com.garvozo.xopc.driver.api.items.SubscriptionItem
import com.garvozo.xopc.driver.api.items.WriteItem
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.util.HashedWheelTimer
import java.io.File
import java.util.Optional
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Function
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future
import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.UaNodeManager
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.api.nodes.VariableNode
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices.ReadContext
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices.WriteContext
import org.eclipse.milo.opcua.sdk.server.api.services.ViewServices.BrowseContext
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class DriverAdapter(
    private val driverName: String,
    private val driverType: DriverType,
    private val deviceContext: DeviceContext,
    private val deviceSettings: DeviceSettingsRecord
) : Device {
    /**
     * Every message from this logger carries the device name as fixed context, so output from many
     * adapters can be told apart.
     */
    private val logger: Logger = LoggerFactory.getLogger(DriverAdapter::class.java)
        .toFixedContextLogger("device-name" to driverName)

    /**
     * Assigned only in startup, so getStatus, getPollingMetrics, the status page getters, browse
     * and shutdown throw UninitializedPropertyAccessException if called before it.
     */
    internal lateinit var driver: Driver

    /**
     * One node manager per adapter, holding only this device's nodes. The server routes requests
     * to it only between the register call in startup and the unregister call in shutdown.
     */
    private val nodeManager = UaNodeManager()

    /**
     * Handed to nodes built here and to the driver through DriverContextImpl, so any node the
     * driver creates lands in this adapter's node manager.
     */
    private val nodeContext = object : UaNodeContext {
        override fun getServer(): OpcUaServer = deviceContext.server
        override fun getNodeManager(): UaNodeManager = this@DriverAdapter.nodeManager
    }

    private val driverContext = DriverContextImpl()
    private val driverSubscriptionModel = DriverSubscriptionModelImpl()

    /**
     * The folder's identifier is the context name in brackets; for a device named Plc1 it is
     * "[Plc1]" in the device namespace. It is not added to the node manager until startup.
     */
    private val deviceFolder = UaFolderNode(
        nodeContext,
        NodeId(deviceContext.namespaceIndex, "[${deviceContext.name}]"),
        QualifiedName(deviceContext.namespaceIndex, "[${deviceContext.name}]"),
        LocalizedText("[${deviceContext.name}]")
    )

    override fun getName() = driverName

    override fun getTypeId() = driverType.typeId

    override fun getStatus() = driver.driverStatus

    override fun getPollingMetrics(): Optional<PollingMetrics> {
        return driver.driverMetrics
    }

    override fun getStatusPageJsUrl() = driver.driverStatusJSUrl

    override fun getStatusPageJsLibraryName() = driver.driverStatusJSLibName

    /**
     * Pending items are converted and added before the driver exists, so the driver sees them
     * through getSubscriptionItems rather than through a listener callback.
     */
    override fun startup() {
        // Each existing data item for this driver is parsed. One with an unparseable node id gets
        // Bad_InternalError quality and is dropped; the rest are wrapped with their sampling
        // interval truncated to an int, so 250.7 ms becomes 250.
        val items = deviceContext.subscriptionModel
            .getDataItems(driverName)
            .mapNotNull { item ->
                val nodeId = item.readValueId.nodeId
                val nda = nodeId.parseNda()
                if (nda != null) {
                    maybeBuildNode(nda)
                    SubscriptionItemImpl(nda.address, item, item.samplingInterval.toInt())
                } else {
                    item.quality = StatusCode(StatusCodes.Bad_InternalError)
                    null
                }
            }
        // No listener is registered on the model yet, so addItems stores these items without
        // notifying anyone.
        driverSubscriptionModel.addItems(items)

        driver = driverType.createDriver(driverContext, deviceSettings)
        // A later startup under the same name replaces the entry in the shared map.
        INSTANCES[driverName] = driver

        nodeManager.addNode(deviceFolder)

        // The inverse Organizes reference makes the folder show up as a child of the context's
        // root node when that root is browsed.
        deviceFolder.addReference(
            Reference(
                deviceFolder.nodeId,
                Identifiers.Organizes,
                deviceContext.rootNodeId.expanded(),
                Reference.Direction.INVERSE
            )
        )

        deviceContext.server.addressSpaceManager.register(nodeManager)
    }

    /**
     * Shutdown runs in reverse order: it unpublishes the driver, removes the folder and its
     * references, stops the driver, marks the items and finally detaches the node manager from the
     * server.
     */
    override fun shutdown() {
        INSTANCES.remove(driverName)

        // The folder's references are removed from the node manager before the node itself, so
        // none stay behind pointing at a removed node.
        deviceFolder.references.forEach { nodeManager.removeReference(it) }
        nodeManager.removeNode(deviceFolder.nodeId)

        driver.shutdown()

        synchronized(driverSubscriptionModel) {
            // Items stay in the model; only their quality changes, so clients keep the last value
            // flagged as uncertain instead of losing the subscription.
            driverSubscriptionModel.subscriptionItems.keys.forEach {
                it.quality = StatusCode(StatusCodes.Uncertain_LastUsableValue)
            }
        }

        deviceContext.server.addressSpaceManager.unregister(nodeManager)
    }

    /**
     * For an address the driver can parse, the reply is sent only when the driver calls
     * browseDone. Ids that do not parse, such as the device folder, are answered at once from the
     * node manager.
     */
    override fun browse(
        context: BrowseContext,
        view: ViewDescription,
        nodeId: NodeId
    ) {
        logger.debug("browse nodeId=$nodeId")

        val nda = nodeId.parseNda()

        if (nda != null) {
            maybeBuildNode(nda)

            driver.browse(object : BrowseOperation {
                override fun getStartingAddress(): String = nda.address

                // The status and uuid are not used. Each child address is appended to the
                // bracketed device name in namespace 1; device Plc1 with child N7:0 gives
                // "[Plc1]N7:0". The child is built and then linked to its parent by an inverse
                // Organizes reference, so the parent's reference list, sent last, includes it.
                override fun browseDone(status: StatusCode, children: MutableList<String>, uuid: UUID) {
                    children
                        .map { NodeId(1, "[${nda.deviceName}]$it") }
                        .forEach { nodeId ->
                            maybeBuildNode(nodeId)

                            // If building the child failed, get returns null and no reference is
                            // added, so that child is left out of the result.
                            nodeManager.get(nodeId)?.addReference(
                                Reference(
                                    nodeId,
                                    Identifiers.Organizes,
                                    nda.nodeId.expanded(),
                                    Reference.Direction.INVERSE
                                )
                            )
                        }

                    context.success(nodeManager.getReferences(nodeId))
                }
            })
        } else {
            context.success(nodeManager.getReferences(nodeId))
        }
    }

    /**
     * Unlike browse, this never calls the driver or builds nodes. It only reports references
     * already in the node manager.
     */
    override fun getReferences(
        context: BrowseContext,
        view: ViewDescription,
        nodeId: NodeId
    ) {
        logger.debug("getReferences nodeId=$nodeId")

        context.success(nodeManager.getReferences(nodeId))
    }

    /**
     * Returns true at once for a node already present. An id that cannot be parsed returns false
     * without calling the driver.
     */
    private fun maybeBuildNode(nodeId: NodeId): Boolean {
        return nodeManager.containsNode(nodeId) ||
            nodeId.parseNda()?.let { maybeBuildNode(it) } ?: false
    }

    private fun maybeBuildNode(nda: NodeDeviceAddress): Boolean {
        return nodeManager.containsNode(nda.nodeId) || buildNode(nda)
    }

    // Any failure from the driver (or a driver not yet created) means the node wasn't built.
    private fun buildNode(nda: NodeDeviceAddress): Boolean {
        return try {
            // Returns true whenever the driver's buildNode returns normally, even if it added no
            // node. Callers therefore still check containsNode before trusting that the node
            // exists.
            true.also { driver.buildNode(nda.address, nda.nodeId) }
        } catch (t: Throwable) {
            false
        }
    }

    override fun read(
        context: ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>
    ) {
        logger.debug("read maxAge=$maxAge, timestamps=$timestamps, readValueIds.size()=${readValueIds.size}")
        // The trace string is only joined when trace is on, which avoids the cost on large
        // batches.
        if (logger.isTraceEnabled) {
            logger.trace(readValueIds.joinToString(transform = DriverAdapterReadClosure1x1))
        }

        // Nodes are built before grouping so that the predicate below sees them. An address the
        // driver cannot build fails containsNode and falls into the other group.
        readValueIds.forEach { maybeBuildNode(it.nodeId) }

        // The key is true only for a node that exists and a request for the Value attribute. Every
        // other request, including unknown nodes, gets false.
        GroupMapCollate.groupMapCollate(
            readValueIds,
            Function<ReadValueId, Boolean> { rvi ->
                nodeManager.containsNode(rvi.nodeId) && AttributeId.Value.uid() == rvi.attributeId
            },
            DriverAdapterReadFutureClosure2(this, context, timestamps)
        ).thenAccept(DriverAdapterReadClosure3(context))
    }

    private fun readValueAttribute(readValueIds: List<ReadValueId>): CompletableFuture<List<DataValue>> {
        // Runs the given block as a coroutine on GlobalScope and exposes its result as a
        // CompletableFuture.
        return GlobalScope.future(block = DriverAdapterReadValueAttributeClosure(this, readValueIds))
    }

    private fun readOtherAttribute(
        context: ReadContext,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>
    ): CompletableFuture<List<DataValue>> {
        // Runs on OpcUaExecutor and returns one DataValue per request, in input order. A node
        // missing from the node manager yields Bad_NodeIdUnknown instead of an exception.
        return OpcUaExecutor.future {
            readValueIds.map { readValueId ->
                val node = nodeManager.get(readValueId.nodeId)
                val value = node?.readAttribute(
                    AttributeContext(context),
                    readValueId.attributeId,
                    timestamps,
                    readValueId.indexRange,
                    readValueId.dataEncoding
                )

                value ?: DataValue(StatusCodes.Bad_NodeIdUnknown)
            }
        }
    }

    override fun write(context: WriteContext, writeValues: List<WriteValue>) {
        logger.debug("write writeValues.size()=${writeValues.size}")
        if (logger.isTraceEnabled) {
            logger.trace(writeValues.joinToString(transform = DriverAdapterWriteClosure1x1))
        }

        // As in read, nodes are built first so the grouping step and the access level lookup can
        // find them.
        writeValues.forEach { maybeBuildNode(it.nodeId) }

        writeValues

            .groupMapCollate(
                DriverAdapterWriteFutureClosure,
                DriverAdapterWriteFutureClosure2(this)
            )

            .thenAccept(DriverAdapterWriteClosure3(context))
    }

    /**
     * Groups writes by the access level set decoded from each node's mask. A missing node, or one
     * that is not a VariableNode, is treated as READ_ONLY.
     */
    private fun writeValueAttributes(writeValues: List<WriteValue>): CompletableFuture<List<StatusCode>> =

        writeValues.groupMapCollate(
            { writeValue ->
                val node = nodeManager.get(writeValue.nodeId) as? VariableNode
                node?.accessLevel?.let { AccessLevel.fromMask(it) } ?: AccessLevel.READ_ONLY
            },
            DriverAdapterWriteValueAttributesClosure2(this)
        )

    private fun writeOtherAttributes(values: List<WriteValue>): CompletableFuture<List<StatusCode>> {
        // Completes at once with Bad_NotWritable for each value, matching the input count.
        return CompletableFuture.completedFuture(List(values.size) { StatusCode(StatusCodes.Bad_NotWritable) })
    }

    /**
     * Converts items the same way startup does but builds no nodes. Items with unparseable ids are
     * marked Bad_InternalError and skipped.
     */
    override fun onDataItemsCreated(dataItems: List<DataItem>) {
        val subscriptionItems = dataItems.mapNotNull { item ->
            val nodeId = item.readValueId.nodeId
            val nda = nodeId.parseNda()

            if (nda != null) {
                SubscriptionItemImpl(nda.address, item, item.samplingInterval.toInt())
            } else {
                item.quality = StatusCode(StatusCodes.Bad_InternalError)
                null
            }
        }

        driverSubscriptionModel.addItems(subscriptionItems)
    }

    /**
     * Replacement happens under the model's lock, so no reader sees a gap between removal and
     * re-add. For a disabled item, nothing is found in subscriptionItems, so nothing is removed,
     * and addItems puts the new wrapper in the disabled map again.
     */
    override fun onDataItemsModified(dataItems: List<DataItem>) {
        synchronized(driverSubscriptionModel) {
            val previousSubscriptionItems = dataItems.mapNotNull {
                driverSubscriptionModel.subscriptionItems[it]
            }

            val subscriptionItems = dataItems.mapNotNull { item ->
                val nodeId = item.readValueId.nodeId
                val nda = nodeId.parseNda()

                if (nda != null) {
                    SubscriptionItemImpl(nda.address, item, item.samplingInterval.toInt())
                } else {
                    item.quality = StatusCode(StatusCodes.Bad_InternalError)
                    null
                }
            }

            // Because both maps are keyed by DataItem, removing the old wrappers and then adding
            // the new ones swaps the entry in place. Listeners get itemsRemoved for the old
            // wrappers before itemsAdded for the new ones.
            driverSubscriptionModel.removeItems(previousSubscriptionItems)
            driverSubscriptionModel.addItems(subscriptionItems)
        }
    }

    override fun onDataItemsDeleted(dataItems: List<DataItem>) {
        synchronized(driverSubscriptionModel) {
            val previousSubscriptionItems = dataItems.mapNotNull {
                driverSubscriptionModel.subscriptionItems[it]
            }

            driverSubscriptionModel.removeItems(previousSubscriptionItems)
        }
    }

    /**
     * Disabling runs before enabling, both under one lock. Monitored items that are not DataItems
     * are ignored.
     */
    override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
        synchronized(driverSubscriptionModel) {
            monitoredItems
                .filter { !it.isSamplingEnabled }
                .mapNotNull { it as? DataItem }
                .let { driverSubscriptionModel.disableItems(it) }

            monitoredItems
                .filter { it.isSamplingEnabled }
                .mapNotNull { it as? DataItem }
                .let { driverSubscriptionModel.enableItems(it) }
        }
    }

    /**
     * An inner class, so it reads the adapter's name, node context and subscription model
     * directly.
     */
    inner class DriverContextImpl : DriverContext {
        override fun getDeviceName() = driverName
        override fun getGatewayContext(): GatewayContext = OpcUaModule.getContext()
        override fun getNodeContext(): UaNodeContext = nodeContext

        // Created once, when the context is constructed.
        private val homeFolder = OpcUaModule.getDevicesDir()
            .toPath()
            .resolve(driverName)
            .toFile()
            .also { it.mkdirs() }

        override fun getHomeFolder(): File = homeFolder

        override fun getSubscriptionModel(): DriverSubscriptionModel = driverSubscriptionModel

        private val lastConnectError = AtomicReference<Throwable?>()

        override fun setLastConnectError(error: Throwable?) = lastConnectError.set(error)

        /**
         * Every adapter's context returns the same OpcUa instances, so the event loop and wheel
         * timer are shared by all drivers.
         */
        override fun getEventLoop(): NioEventLoopGroup = OpcUa.SHARED_EVENT_LOOP
        override fun getWheelTimer(): HashedWheelTimer = OpcUa.SHARED_WHEEL_TIMER
    }

    /**
     * Each DataItem is held in at most one of the two maps: subscriptionItems while sampling is
     * active, disabledItems while it is disabled. Changes to the maps take this object's monitor.
     */
    class DriverSubscriptionModelImpl : DriverSubscriptionModel {
        /**
         * A copy-on-write list lets listeners be added or removed without the lock while
         * notifications iterate over it.
         */
        private val listeners = CopyOnWriteArrayList<DriverSubscriptionModel.ModelChangeListener>()
        private val disabledItems = mutableMapOf<DataItem, SubscriptionItemImpl>()
        internal val subscriptionItems = mutableMapOf<DataItem, SubscriptionItemImpl>()

        override fun addModelChangeListener(listener: DriverSubscriptionModel.ModelChangeListener) {
            listeners.add(listener)
        }

        override fun removeModelChangeListener(listener: DriverSubscriptionModel.ModelChangeListener) {
            listeners.remove(listener)
        }

        override fun getSubscriptionItems(): List<SubscriptionItem> {
            synchronized(this) {
                // The copy is taken under the lock, so the driver gets a snapshot that later
                // changes do not affect.
                return ImmutableList.copyOf(subscriptionItems.values)
            }
        }

        /**
         * Listeners are called while the lock is held. Because JVM monitors are reentrant, a
         * listener can call back into this model from the same thread.
         */
        internal fun addItems(items: List<SubscriptionItemImpl>) {
            synchronized(this) {
                // An item whose sampling is disabled replaces its disabled entry and stays inactive.
                val (disabled, active) = items.partition { disabledItems.containsKey(it.item) }
                disabled.forEach { disabledItems[it.item] = it }
                active.forEach { subscriptionItems[it.item] = it }
                if (active.isNotEmpty()) {
                    listeners.forEach { it.itemsAdded(active) }
                }
            }
        }

        internal fun removeItems(items: List<SubscriptionItemImpl>) {
            synchronized(this) {
                // Listeners are told about every wrapper passed in, even those that were not in
                // the map.
                items.forEach { subscriptionItems.remove(it.item) }
                if (items.isNotEmpty()) {
                    listeners.forEach { it.itemsRemoved(items) }
                }
            }
        }

        /**
         * Only currently active items move. If A is active and B is not, A moves to disabledItems,
         * listeners get itemsRemoved([A]), and B is ignored.
         */
        internal fun disableItems(items: List<DataItem>) {
            synchronized(this) {
                items.mapNotNull {
                    val removed = subscriptionItems[it]
                    if (removed != null) {
                        disabledItems[it] = removed
                        removed
                    } else {
                        null
                    }
                }.also {
                    removeItems(it)
                }
            }
        }

        internal fun enableItems(items: List<DataItem>) {
            // Takes no lock of its own and relies on the caller's, as in onMonitoringModeChanged.
            // Entries removed here are no longer in disabledItems, so addItems treats them as
            // active and notifies listeners.
            items.mapNotNull { disabledItems.remove(it) }.also { addItems(it) }
        }
    }

    /**
     * Equality uses the data item, rate and node id but not the address, so two wrappers that
     * differ only in address are equal. hashCode uses the same three fields.
     */
    class SubscriptionItemImpl(
        val addr: String,
        val item: DataItem,
        val rate: Int
    ) : SubscriptionItem {
        private val nodeId: NodeId = item.readValueId.nodeId

        override fun getNodeId(): NodeId = nodeId
        override fun setValue(value: DataValue) = item.setValue(value)
        override fun getAddress(): String = addr

        /**
         * Reads and writes synchronize on the wrapper, so an object stored by one driver thread is
         * visible to others.
         */
        private var addrObj: Any? = null
        override fun getAddressObject(): Any? = synchronized(this) { addrObj }
        override fun setAddressObject(obj: Any?) = synchronized(this) { addrObj = obj }

        override fun getSamplingRate(): Int = rate

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as SubscriptionItemImpl

            if (item != other.item) return false
            if (rate != other.rate) return false
            if (nodeId != other.nodeId) return false

            return true
        }

        override fun hashCode(): Int {
            var result = item.hashCode()
            result = 31 * result + rate
            result = 31 * result + nodeId.hashCode()
            return result
        }
    }

    /**
     * The first setValue completes the deferred. Later calls leave the first value in place,
     * because completing an already completed CompletableDeferred has no effect.
     */
    class DeferredReadItem(
        private val nda: NodeDeviceAddress
    ) : ReadItem {
        val deferred = CompletableDeferred<DataValue>()

        override fun setValue(value: DataValue) {
            deferred.complete(value)
        }

        override fun getNodeId(): NodeId = nda.nodeId
        override fun getAddress(): String = nda.address

        private val addrObject = AtomicReference<Any?>()
        override fun getAddressObject() = addrObject.get()
        override fun setAddressObject(obj: Any?) {
            addrObject.set(obj)
        }
    }

    class DeferredWriteItem(
        private val nda: NodeDeviceAddress,
        val value: Variant
    ) : WriteItem {
        /**
         * Completed by the first setWriteStatus call. Later statuses are ignored.
         */
        val deferred = CompletableDeferred<StatusCode>()

        override fun getNodeId(): NodeId = nda.nodeId
        override fun getAddress(): String = nda.address

        private val addrObject = AtomicReference<Any?>()
        override fun getAddressObject() = addrObject.get()
        override fun setAddressObject(obj: Any?) {
            addrObject.set(obj)
        }

        override fun getWriteValue() = value
        override fun setWriteStatus(status: StatusCode) {
            deferred.complete(status)
        }
    }

    companion object {
        /**
         * Shared by all adapters and keyed by driver name. An entry is added in startup and
         * removed in shutdown.
         */
        val INSTANCES: ConcurrentMap<String, Driver> = Maps.newConcurrentMap()
    }
}
