/*
 * Bridges a driver built from a DriverType into the OPC UA server, acting both as a Device and as
 * an address-space composite. Startup records the adapter in a shared registry keyed by name and
 * creates an inner fragment. The fragment builds and starts the driver, adds a device folder under
 * the context's root node and registers its node manager with the server. Browse, read and write
 * requests for NodeIds that parseNda resolves go to the driver, with nodes built on demand, while
 * all other nodes are answered from the local node manager. Reads and writes run as coroutines and
 * complete through deferred items that the driver fills in. Monitored data items pass through a
 * locked subscription model that notifies the driver's listeners whenever items are added or
 * removed.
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
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.garvozo.xopc.driver.api.AbstractDriver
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
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.UaNodeManager
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFragment
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.sdk.server.api.services.ViewServices
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext
import org.eclipse.milo.opcua.stack.core.Identifiers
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

/**
 * Adapts Drivers to [Device].
 */
class DriverAdapter(
    internal val driverName: String,
    private val driverType: DriverType,
    internal val deviceSettings: DeviceSettingsRecord,
    val deviceContext: DeviceContext
) : AddressSpaceComposite(deviceContext.server), Device {

    /**
     * Assigned only in startup; any member that reaches it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var driverAddressSpace: DriverAddressSpace

    /**
     * Delegates to the inner fragment, so it is usable only after startup has created the driver.
     */
    val driver: Driver
        get() = driverAddressSpace.driver

    /**
     * Order matters: the fragment must create its driver and register its node manager before the
     * composite registers it. Only then are the data items already known to the subscription model
     * under this driver name passed on for subscription.
     */
    override fun startup() {
        // Replaces any adapter already stored under the same driver name.
        INSTANCES[driverName] =this
        driverAddressSpace = DriverAddressSpace()
        driverAddressSpace.startup()
        register(driverAddressSpace)
        onDataItemsCreated(deviceContext.subscriptionModel.getDataItems(driverName))
    }

    /**
     * Reverses startup: the composite stops routing to the fragment before the fragment tears down
     * its driver and nodes.
     */
    override fun shutdown() {
        INSTANCES.remove(driverName)
        unregister(driverAddressSpace)
        driverAddressSpace.shutdown()
    }

    companion object {
        @JvmField
        val INSTANCES: ConcurrentMap<String, DriverAdapter> = Maps.newConcurrentMap()
    }

    override fun getName(): String = driverName

    override fun getTypeId(): String = driverType.typeId

    /**
     * Read from the driver on each call, so this throws before startup.
     */
    override fun getStatus(): String = driver.driverStatus

    override fun getPollingMetrics(): Optional<PollingMetrics> = driver.driverMetrics

    override fun getSamplingMetrics(): Optional<SamplingMetrics> = driver.samplingMetrics

    /**
     * Same value as driver.driverStatusJSUrl, read directly through the fragment.
     */
    override fun getStatusPageJsUrl(): Optional<String> = driverAddressSpace.driver.driverStatusJSUrl

    override fun getStatusPageJsLibraryName(): Optional<String> = driverAddressSpace.driver.driverStatusJSLibName

    /**
     * Address-space fragment that owns the driver, the node manager holding its nodes, and the
     * coroutine scope that serves reads and writes.
     */
    inner class DriverAddressSpace : AddressSpaceFragment, Lifecycle {

        internal val logger: Logger = LoggerFactory.getLogger(this::class.java)
            .toFixedContextLogger("device-name" to driverName)

        /**
         * Created in startup by driverType.createDriver with this fragment's driver context and
         * the device settings.
         */
        internal lateinit var driver: Driver

        /**
         * A SupervisorJob keeps one failed read or write coroutine from cancelling its siblings or
         * the scope.
         */
        internal val supervisor: CompletableJob = SupervisorJob()

        /**
         * Scope in which read and write launch their work, on the OpcUa dispatcher under the
         * supervisor.
         */
        private val coroutineScope: CoroutineScope = CoroutineScope(supervisor + OpcUa.DISPATCHER)

        /**
         * Holds the device folder plus any nodes the driver builds on demand; it is registered
         * with the server's address space manager in startup.
         */
        internal val nodeManager = UaNodeManager()

        /**
         * Node context given to the device folder and exposed to the driver through
         * DriverContextImpl.getNodeContext.
         */
        private val nodeContext = DriverAdapterDriverAddressSpaceNodeContextClosure(this@DriverAdapter, this)

        // create a folder in the device's address space, and add an inverse hierarchical
        // reference so that the root node of the address space organizes this device folder
        private val deviceFolder = UaFolderNode(
            nodeContext,
            NodeId(deviceContext.namespaceIndex, "[${deviceContext.name}]"),
            QualifiedName(deviceContext.namespaceIndex, "[${deviceContext.name}]"),
            LocalizedText("[${deviceContext.name}]")
        )

        /**
         * Handed to the driver when it is created in startup.
         */
        private val driverContext = DriverContextImpl()

        /**
         * Reaches the driver only through DriverContextImpl.getSubscriptionModel; the change
         * listeners are registered on it.
         */
        private val driverSubscriptionModel = DriverSubscriptionModelImpl()

        /**
         * Creates the driver, starting it here only if it is an AbstractDriver. It then adds the
         * folder and registers the node manager last, so the server can resolve the folder once
         * registration completes.
         */
        override fun startup() {
            driver = driverType.createDriver(driverContext, deviceSettings)

            (driver as? AbstractDriver)?.startup()

            // Example: a device named Plc1 yields a folder whose NodeId string is "[Plc1]" in the
            // device's namespace index.
            nodeManager.addNode(deviceFolder)
            // The INVERSE Organizes reference points from the folder to the root node, making the
            // root the folder's organizer.
            deviceFolder.addReference(
                Reference(
                    deviceFolder.nodeId,
                    Identifiers.Organizes,
                    deviceContext.rootNodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )
            // From here on, the server's address space manager can reach nodes in nodeManager.
            deviceContext.server.addressSpaceManager.register(nodeManager)
        }

        /**
         * runBlocking holds the calling thread until the shutdown closure completes, before any
         * node or driver teardown.
         */
        override fun shutdown() {
            runBlocking(block = DriverAdapterDriverAddressSpaceShutdownClosure(this))

            // Removes the folder's references before the folder node itself.
            deviceFolder.references.forEach { reference ->
                nodeManager.removeReference(reference)
            }
            nodeManager.removeNode(deviceFolder.nodeId)

            // Called on every driver, although startup was only called for AbstractDriver
            // instances.
            driver.shutdown()

            // Under the model lock, every item still in subscriptionItemMap is given a fixed
            // quality status. Items moved to disabledItems are not in that map and keep their
            // quality.
            synchronized(driverSubscriptionModel) {
                driverSubscriptionModel.subscriptionItemMap.keys.forEach { dataItem ->
                    dataItem.setQuality(StatusCode(1083179008L))
                }
            }

            // The node manager is unregistered last, after its nodes have been removed.
            deviceContext.server.addressSpaceManager.unregister(nodeManager)
        }

        /**
         * Accepts every node, so the composite routes every request it receives to this fragment.
         */
        override fun getFilter(): AddressSpaceFilter = SimpleAddressSpaceFilter.create { true }

        /**
         * If parseNda resolves the NodeId, the node is built if needed and the driver answers the
         * browse through the closure. Otherwise, as for the device folder, references come from
         * the local node manager.
         */
        override fun browse(context: ViewServices.BrowseContext, view: ViewDescription, nodeId: NodeId) {
            logger.debug("browse nodeId=$nodeId")

            // The maybeBuildNode result is ignored, so the driver browses even when building
            // failed.
            nodeId.parseNda()?.let { nda ->
                nda.maybeBuildNode()
                driver.browse(DriverAdapterDriverAddressSpaceBrowseClosure(nda, context, this@DriverAddressSpace, nodeId))
            } ?: run {
                context.success(nodeManager.getReferences(nodeId))
            }
        }

        /**
         * Always answered locally: no node is built and the driver is not consulted.
         */
        override fun getReferences(context: ViewServices.BrowseContext, view: ViewDescription, nodeId: NodeId) {
            logger.debug("getReferences nodeId=$nodeId")
            context.success(nodeManager.getReferences(nodeId))
        }

        // true if the node already exists or could be built from a device address parsed out of the NodeId
        internal fun NodeId.maybeBuildNode(): Boolean =
            nodeManager.containsNode(this) || parseNda()?.let { it.maybeBuildNode() } ?: false

        /**
         * containsNode short-circuits, so buildNode runs only while the node manager lacks this
         * NodeId.
         */
        private fun NodeDeviceAddress.maybeBuildNode(): Boolean = nodeManager.containsNode(nodeId) || buildNode()

        /**
         * runCatching turns any Throwable from driver.buildNode into false. True means only that
         * the call returned normally, not that a node was added.
         */
        private fun NodeDeviceAddress.buildNode(): Boolean = kotlin.runCatching {
            driver.buildNode(address, nodeId)
            true
        }.getOrDefault(false)

        /**
         * Returns at once; the results are produced by a coroutine launched in coroutineScope, and
         * failures go to the exception handler, which holds the same context and readValueIds.
         */
        override fun read(
            context: AttributeServices.ReadContext,
            maxAge: Double,
            timestamps: TimestampsToReturn,
            readValueIds: List<ReadValueId>
        ) {
            logger.debug("read maxAge=$maxAge, timestamps=$timestamps, readValueIds.size()=${readValueIds.size}")

            // Builds the joined string only when trace logging is on.
            if (logger.isTraceEnabled) {
                logger.trace("${readValueIds.joinToString(transform = DriverAdapterDriverAddressSpaceReadClosure1x1)}")
            }

            // Nodes are built synchronously before the launch, so the later node-manager lookups
            // in readOtherAttribute can find nodes the driver just created.
            readValueIds.forEach {
                it.nodeId.maybeBuildNode()
            }

            val readExceptionHandler = DriverAdapterDriverAddressSpaceReadInlinedCoroutineExceptionHandlerClosure(
                CoroutineExceptionHandler.Key,
                this@DriverAddressSpace,
                context,
                readValueIds
            )

            coroutineScope.launch(
                readExceptionHandler,
                block = DriverAdapterDriverAddressSpaceReadClosure3(readValueIds, context, this@DriverAddressSpace, timestamps)
            )
        }

        /**
         * Creates one DeferredReadItem per id in input order, hands them all to the driver in one
         * readItems call, then awaits each deferred in turn. The result list therefore lines up
         * index by index with readValueIds. The `!!` throws for any NodeId that parseNda cannot
         * resolve, so callers must pass only resolvable ids.
         */
        internal suspend fun readValueAttribute(readValueIds: List<ReadValueId>): List<DataValue> {
            val items = readValueIds.map { readValueId ->
                DeferredReadItem(readValueId.nodeId.parseNda()!!)
            }
            driver.readItems(items)
            return items.map { it.deferred.await() }
        }

        /**
         * Reads the requested attribute from the local node. Ids with no node in nodeManager get a
         * DataValue carrying a fixed status code, and output order matches input.
         */
        internal fun readOtherAttribute(
            context: AttributeServices.ReadContext,
            timestamps: TimestampsToReturn,
            readValueIds: List<ReadValueId>
        ): List<DataValue> = readValueIds.map { readValueId ->
            nodeManager[readValueId.nodeId]?.readAttribute(
                AttributeContext(context),
                readValueId.attributeId,
                timestamps,
                readValueId.indexRange,
                readValueId.dataEncoding
            ) ?: DataValue(2150891520L)
        }

        /**
         * Same pattern as read: builds nodes synchronously, then launches the write in
         * coroutineScope with an exception handler that holds context and writeValues.
         */
        override fun write(context: AttributeServices.WriteContext, writeValues: List<WriteValue>) {
            logger.debug("write writeValues.size()=${writeValues.size}")

            if (logger.isTraceEnabled) {
                logger.trace("${writeValues.joinToString(transform = DriverAdapterDriverAddressSpaceWriteClosure1x1)}")
            }

            writeValues.forEach {
                it.nodeId.maybeBuildNode()
            }

            val writeExceptionHandler = DriverAdapterDriverAddressSpaceWriteInlinedCoroutineExceptionHandlerClosure(
                CoroutineExceptionHandler.Key,
                this@DriverAddressSpace,
                context,
                writeValues
            )

            coroutineScope.launch(
                writeExceptionHandler,
                block = DriverAdapterDriverAddressSpaceWriteClosure3(writeValues, context, this@DriverAddressSpace)
            )
        }

        /**
         * Passes the values and two closures bound to this fragment to groupMapCollateSuspending
         * and returns the status list it produces.
         */
        internal suspend fun writeValueAttributes(writeValues: List<WriteValue>): List<StatusCode> = writeValues.groupMapCollateSuspending(
            DriverAdapterDriverAddressSpaceWriteValueAttributesClosure2(this@DriverAddressSpace),
            DriverAdapterDriverAddressSpaceWriteValueAttributesClosure3(this@DriverAddressSpace)
        )

        /**
         * Touches no node; returns one identical fixed status per value, so the result has the
         * same size as the input.
         */
        internal fun writeOtherAttributes(values: List<WriteValue>): List<StatusCode> = List(values.size) {
            StatusCode(2151350272L)
        }

        /**
         * Each item whose NodeId resolves gets its node built and is wrapped in a
         * SubscriptionItemImpl. The others are given a fixed quality status and dropped. Survivors
         * are added in one batch, so listeners receive a single itemsAdded call. Double.toInt
         * truncates the sampling interval, for example 250.7 becomes 250, clamps values above
         * Int.MAX_VALUE and turns NaN into 0.
         */
        override fun onDataItemsCreated(dataItems: List<DataItem>) {
            dataItems
                .mapNotNull { item ->
                    val nda = item.readValueId.nodeId.parseNda()

                    // The maybeBuildNode result is ignored; the item is subscribed even if
                    // building failed.
                    nda?.run {
                        nda.maybeBuildNode()

                        SubscriptionItemImpl(
                            nda.address,
                            item,
                            item.samplingInterval.toInt()
                        )
                    } ?: run {
                        item.setQuality(StatusCode(2147614720L))
                        null
                    }
                }.let { items ->
                    driverSubscriptionModel.addItems(items)
                }
        }

        /**
         * Holds the model lock across the lookup and the replace. That lock is reentrant, so the
         * nested addItems and removeItems locks do not block. Unlike onDataItemsCreated, no node
         * is built here. An item whose new NodeId no longer resolves loses its old entry and is
         * not re-added.
         */
        override fun onDataItemsModified(dataItems: List<DataItem>) {
            synchronized(driverSubscriptionModel) {
                val previousSubscriptionItems = dataItems.mapNotNull { dataItem ->
                    driverSubscriptionModel.subscriptionItemMap[dataItem]
                }

                dataItems.mapNotNull { item ->
                    val nda = item.readValueId.nodeId.parseNda()

                    nda?.let {
                        SubscriptionItemImpl(
                            nda.address,
                            item,
                            item.samplingInterval.toInt()
                        )
                    } ?: run {
                        item.setQuality(StatusCode(2147614720L))
                        null
                    }
                }.let { items ->
                    driverSubscriptionModel.removeItems(previousSubscriptionItems)
                    driverSubscriptionModel.addItems(items)
                }
            }
        }

        /**
         * Only items currently in subscriptionItemMap are removed, and unknown items are ignored.
         * Entries parked in disabledItems stay there.
         */
        override fun onDataItemsDeleted(dataItems: List<DataItem>) {
            synchronized(driverSubscriptionModel) {
                dataItems.mapNotNull { dataItem ->
                    driverSubscriptionModel.subscriptionItemMap[dataItem]
                }.let { items ->
                    driverSubscriptionModel.removeItems(items)
                }
            }
        }

        /**
         * Splits the items by isSamplingEnabled and drops any that are not DataItems. Disabling
         * runs before enabling, both under one model lock.
         */
        override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
            synchronized(driverSubscriptionModel) {
                monitoredItems.filterNot { monitoredItem ->
                    monitoredItem.isSamplingEnabled
                }.mapNotNull { monitoredItem ->
                    monitoredItem as? DataItem
                }.let { items ->
                    driverSubscriptionModel.disableItems(items)
                }

                monitoredItems.filter { monitoredItem ->
                    monitoredItem.isSamplingEnabled
                }.mapNotNull { monitoredItem ->
                    monitoredItem as? DataItem
                }.let { items ->
                    driverSubscriptionModel.enableItems(items)
                }
            }
        }

        /**
         * Services the driver reaches through its context; most return process-wide shared objects
         * rather than per-device ones.
         */
        inner class DriverContextImpl : DriverContext {
            /**
             * Keeps only the most recent error; passing null clears it.
             */
            private val lastConnectError: AtomicReference<Throwable?> = AtomicReference<Throwable?>()

            /**
             * Computed by the closure on the first getHomeFolder call and then cached; lazy uses
             * synchronized initialization by default.
             */
            private val _homeFolder: File by lazy(DriverAdapterDriverAddressSpaceDriverContextImpl_homeFolderClosure2(this@DriverAdapter))

            override fun getHomeFolder(): File = _homeFolder

            override fun getGatewayContext(): GatewayContext = OpcUaModule.context
            override fun getNodeContext(): UaNodeContext = this@DriverAddressSpace.nodeContext
            override fun getDeviceName(): String = this@DriverAdapter.driverName
            override fun getSubscriptionModel(): DriverSubscriptionModel = driverSubscriptionModel
            override fun setLastConnectError(error: Throwable?) = lastConnectError.set(error)
            override fun getEventLoop(): NioEventLoopGroup = OpcUa.SHARED_EVENT_LOOP
            override fun getWheelTimer(): HashedWheelTimer = OpcUa.SHARED_WHEEL_TIMER
        }
    }

    /**
     * Tracks active subscription items by DataItem and parks disabled ones separately. Listeners
     * are notified while the model lock is held.
     */
    private class DriverSubscriptionModelImpl : DriverSubscriptionModel {
        /**
         * CopyOnWriteArrayList lets listeners be added or removed without the model lock, and each
         * notification loop iterates over a snapshot.
         */
        private val listeners = CopyOnWriteArrayList<DriverSubscriptionModel.ModelChangeListener>()

        /**
         * Maps [DataItem]s disabled by a monitoring mode change to their [SubscriptionItemImpl].
         * Access to this map must be made under a lock on this model.
         */
        private val disabledItems: MutableMap<DataItem, SubscriptionItemImpl> = mutableMapOf()

        /**
         * Access to this map must be made under a lock on this model.
         */
        val subscriptionItemMap: MutableMap<DataItem, SubscriptionItemImpl> = mutableMapOf()

        /**
         * Returns a copy, so the driver can iterate it after the lock is released.
         */
        override fun getSubscriptionItems(): List<SubscriptionItem> = synchronized(this) {
            ImmutableList.copyOf(subscriptionItemMap.values)
        }

        override fun addModelChangeListener(listener: DriverSubscriptionModel.ModelChangeListener) {
            listeners.add(listener)
        }

        override fun removeModelChangeListener(listener: DriverSubscriptionModel.ModelChangeListener) {
            listeners.remove(listener)
        }

        /**
         * Stores each item under its DataItem, replacing any earlier entry. Listeners receive the
         * whole input list, but only when it is non-empty.
         */
        fun addItems(items: List<SubscriptionItemImpl>) = synchronized(this) {
            items.forEach { subscriptionItem ->
                subscriptionItemMap[subscriptionItem.item] = subscriptionItem
            }
            if (items.isNotEmpty()) {
                listeners.forEach { listener ->
                    listener.itemsAdded(items)
                }
            }
        }

        /**
         * Listeners receive the list exactly as given, including items that were not in the map.
         */
        fun removeItems(items: List<SubscriptionItemImpl>) = synchronized(this) {
            items.forEach { subscriptionItems ->
                subscriptionItemMap.remove(subscriptionItems.item)
            }
            if (items.isNotEmpty()) {
                listeners.forEach { listener ->
                    listener.itemsRemoved(items)
                }
            }
        }

        /**
         * Only items currently active are parked in disabledItems and then removed, which fires
         * itemsRemoved. Items not in the map are ignored.
         */
        fun disableItems(items: List<DataItem>) = synchronized(this) {
            items.mapNotNull { item ->
                subscriptionItemMap[item]?.also {
                    disabledItems[item] = it
                }
            }.let { itemsToRemove ->
                removeItems(itemsToRemove)
            }
        }

        /**
         * Not synchronized itself; its only caller here, onMonitoringModeChanged, already holds
         * the model lock. It restores the same SubscriptionItemImpl objects that were parked.
         * Items that were never disabled yield nothing.
         */
        fun enableItems(items: List<DataItem>) {
            items.mapNotNull { item ->
                disabledItems.remove(item)
            }.let { itemsToAdd ->
                addItems(itemsToAdd)
            }
        }
    }

    /**
     * Binds a DataItem to its driver address and sampling rate; setValue forwards driver values
     * straight to the DataItem.
     */
    class SubscriptionItemImpl(
        val addr: String,
        val item: DataItem,
        val rate: Int
    ) : SubscriptionItem {
        /**
         * Captured once from the item's ReadValueId at construction.
         */
        private val nodeId: NodeId = item.readValueId.nodeId

        override fun getNodeId(): NodeId = nodeId

        /**
         * Opaque slot the driver may fill in; reads and writes are guarded by this instance's
         * monitor.
         */
        private var addrObj: Any? = null

        override fun getAddress(): String = addr

        override fun getSamplingRate(): Int = rate

        override fun getAddressObject(): Any? = synchronized(this) { addrObj }

        override fun setAddressObject(obj: Any?) = synchronized(this) { addrObj = obj }

        override fun setValue(value: DataValue) = item.setValue(value)

        /**
         * Equality uses item, rate and nodeId and ignores addr. Two instances for the same item
         * and rate but different addresses are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (javaClass != other?.javaClass) return false

            other as SubscriptionItemImpl

            if (item != other.item) return false

            if (rate != other.rate) return false

            if (nodeId != other.nodeId) return false

            return true
        }

        /**
         * Combines the same three fields as equals with the usual factor of 31, keeping the hash
         * consistent with equality.
         */
        override fun hashCode(): Int {
            var result = item.hashCode()
            result = 31 * result + rate
            result = 31 * result + nodeId.hashCode()
            return result
        }
    }

    /**
     * Turns the driver's setValue callback into a value that readValueAttribute can await.
     * CompletableDeferred.complete ignores every call after the first.
     */
    private class DeferredReadItem(
        private val nda: NodeDeviceAddress
    ) : ReadItem {
        val deferred = CompletableDeferred<DataValue>()

        override fun setValue(value: DataValue) {
            deferred.complete(value)
        }

        override fun getNodeId(): NodeId = nda.nodeId

        override fun getAddress(): String = nda.address

        /**
         * AtomicReference lets the driver set and read the address object from any thread.
         */
        private val addrObject = AtomicReference<Any?>()

        override fun getAddressObject(): Any? = addrObject.get()

        override fun setAddressObject(obj: Any?) = addrObject.set(obj)
    }

    /**
     * Write counterpart of DeferredReadItem. The first setWriteStatus completes the deferred, and
     * later calls have no effect.
     */
    internal class DeferredWriteItem(
        private val nda: NodeDeviceAddress,
        val value: Variant
    ) : WriteItem {
        val deferred = CompletableDeferred<StatusCode>()

        override fun getNodeId(): NodeId = nda.nodeId

        override fun getAddress(): String = nda.address

        private val addrObject = AtomicReference<Any?>()

        override fun getAddressObject(): Any? = addrObject.get()

        override fun setAddressObject(obj: Any?) = addrObject.set(obj)

        override fun getWriteValue(): Variant = value

        override fun setWriteStatus(status: StatusCode) {
            deferred.complete(status)
        }
    }
}
