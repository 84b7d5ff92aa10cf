/*
 * Wraps a driver built by a supplied factory as an OPC UA device whose address space answers the
 * server's browse, read, write and monitored-item calls. Startup creates a DriverAddressSpace
 * fragment, which builds the driver, adds a device folder under the device root and registers its
 * node manager. Each request turns node ids into device addresses, asks the driver to build
 * missing nodes, and hands the work to the driver through futures or deferreds while the calling
 * thread blocks. Subscription changes pass through DriverSubscriptionModelImpl, which keeps its
 * maps under its own monitor and tells the driver's listeners. Shutdown undoes startup in reverse
 * order.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.google.common.collect.ImmutableList
import com.google.common.collect.Maps
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.garvozo.xopc.driver.api.Driver
import com.garvozo.xopc.driver.api.DriverContext
import com.garvozo.xopc.driver.api.DriverSubscriptionModel
import com.garvozo.xopc.driver.api.items.ReadItem
import com.garvozo.xopc.driver.api.items.SubscriptionItem
import com.garvozo.xopc.driver.api.items.WriteItem
import io.netty.channel.EventLoopGroup
import io.netty.util.HashedWheelTimer
import java.io.File
import java.util.Optional
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AddressSpace
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFragment
import org.eclipse.milo.opcua.sdk.server.AttributeReader
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.UaNodeManager
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext
import org.eclipse.milo.opcua.stack.core.NodeIds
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

/**
 * Generic over the driver's configuration type S, which is passed unchanged to the factory; being
 * an AddressSpaceComposite, it serves server requests through the fragment it registers at
 * startup.
 */
class LegacyDriverAdapter<S>(
    val deviceContext: DeviceContext,
    val profileConfig: DeviceProfileConfig,
    val driverConfig: S,
    val driverFactory: DriverFactory<S>
) : AddressSpaceComposite(deviceContext.server), Device {

    /**
     * Assigned only in startup, so reading driver, getStatus or samplingMetrics before startup
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var driverAddressSpace: DriverAddressSpace

    /**
     * Goes through the fragment, whose own driver property is only assigned inside
     * DriverAddressSpace.startup.
     */
    val driver: Driver get() = driverAddressSpace.driver

    override fun getStatus(): String = driver.driverStatus

    /**
     * Forwarded to the underlying Driver.
     */
    val samplingMetrics: Optional<SamplingMetrics> get() = driver.samplingMetrics

    /**
     * The order matters: the fragment must exist and be registered before the replay below,
     * because that replay goes through this composite and builds nodes through the driver. A
     * second adapter with the same device name replaces the earlier entry in INSTANCES.
     */
    override fun startup() {
        INSTANCES[deviceContext.name] = this

        driverAddressSpace = DriverAddressSpace()
        driverAddressSpace.startup()

        //register the AddressSpace with this composite
        register(driverAddressSpace)

        //create any SubscriptionItems created before startup
        onDataItemsCreated(deviceContext.subscriptionModel.getDataItems(deviceContext.name))
    }

    /**
     * Removal by name drops whatever adapter is stored under that name, even one registered later
     * by another adapter.
     */
    override fun shutdown() {
        INSTANCES.remove(deviceContext.name)
        unregister(driverAddressSpace)
        driverAddressSpace.shutdown()
    }

    /**
     * Holds all per-device state: the driver, the coroutine scope for read and write tasks, the
     * node manager with the device folder, and the subscription model handed to the driver.
     */
    inner class DriverAddressSpace : AddressSpaceFragment, Lifecycle {

        val logger: Logger =
            LoggerFactory.getLogger(DriverAddressSpace::class.java).toFixedContextLogger("device-name" to deviceContext.name)

        internal lateinit var driver: Driver

        /**
         * Read and write tasks run as children of this SupervisorJob, so one failing task does not
         * cancel its siblings or the scope.
         */
        val supervisor: CompletableJob = SupervisorJob()

        private val coroutineScope =
            CoroutineScope(supervisor + OpcUa.SHARED_DISPATCHER)

        val nodeManager = UaNodeManager()
        private val nodeContext = DriverAddressSpaceNodeContext(this@LegacyDriverAdapter, this)
        /**
         * The node id, browse name and display name all use the device name in brackets, in the
         * device's namespace.
         */
        private val deviceFolder = UaFolderNode(
            nodeContext,
            NodeId(deviceContext.namespaceIndex, "[${deviceContext.name}]"),
            QualifiedName(deviceContext.namespaceIndex, "[${deviceContext.name}]"),
            LocalizedText("[${deviceContext.name}]")
        )

        private val driverContext = DriverContextImpl()

        private val driverSubscriptionModel = DriverSubscriptionModelImpl()

        /**
         * The driver is created first, because the context it receives exposes this fragment's
         * node context and subscription model. The node manager is registered with the server only
         * after the folder and its inverse Organizes reference to the device root are in place.
         */
        override fun startup() {
            driver = driverFactory.createDriver(driverContext, profileConfig, driverConfig)

            nodeManager.addNode(deviceFolder)
            deviceFolder.addReference(
                Reference(
                    deviceFolder.nodeId,
                    NodeIds.Organizes,
                    deviceContext.rootNodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            deviceContext.server.addressSpaceManager.register(nodeManager)
        }

        override fun shutdown() {
            // Blocks the shutting-down thread on a block built from this fragment, and only then
            // removes the folder and shuts down the driver.
            runBlocking(block = CancelDriverSupervisorAndJoin(this))

            deviceFolder.references.forEach { nodeManager.removeReference(it) }
            nodeManager.removeNode(deviceFolder.nodeId)

            driver.shutdown()

            //mark existing SubscriptionItems as uncertain now that the driver is shut down
            synchronized(driverSubscriptionModel) {
                driverSubscriptionModel.subscriptionItems.keys.forEach {
                    it.setQuality(StatusCode(1083179008L))
                }
            }

            // Unregistered last, so the server can route to this node manager until the teardown
            // above is done.
            deviceContext.server.addressSpaceManager.unregister(nodeManager)
        }

        /**
         * The filter matches every node id, so the composite sends every request to this fragment.
         */
        override fun getFilter(): AddressSpaceFilter = SimpleAddressSpaceFilter.create { true }

        override fun browse(
            context: AddressSpace.BrowseContext, view: ViewDescription, nodeIds: List<NodeId>
        ): List<AddressSpace.ReferenceResult> = nodeIds.map { AddressSpace.ReferenceResult.of(browse(it)) }

        /**
         * Node ids that parse as a device address are built on demand and browsed by the driver.
         * get() has no timeout and waits until the driver's browse operation completes the future.
         * If the future completes exceptionally, get() throws. Other ids are answered from the
         * node manager alone.
         */
        private fun browse(nodeId: NodeId): List<Reference> {
            logger.debug("browse nodeId={}", nodeId)

            //nodes below our root may not have been created yet; anything that parses
            //as a device address is browsed through the driver, everything else is
            //handled by the nodeManager
            val nda = nodeId.parseNda()
            return if (nda != null) {
                //build the node before browsing it
                maybeBuildNode(nda)

                CompletableFuture<List<Reference>>().apply {
                    driver.browse(DriverBrowseOperation(nda, this, this@DriverAddressSpace, nodeId))
                }.get()
            } else nodeManager.getReferences(nodeId)
        }

        /**
         * Unlike browse, this neither parses device addresses nor builds nodes, so nodes the
         * driver has not built yet yield no references.
         */
        override fun gather(
            context: AddressSpace.BrowseContext,
            view: ViewDescription?, nodeId: NodeId
        ): AddressSpace.ReferenceResult.ReferenceList {
            logger.debug("getReferences nodeId={}", nodeId)
            return AddressSpace.ReferenceResult.of(nodeManager.getReferences(nodeId))
        }

        /**
         * Makes sure the Node has been built by the driver if it is a device address.
         */
        internal fun maybeBuildNode(nodeId: NodeId): Boolean {
            if (!nodeManager.containsNode(nodeId)) {
                val nda = nodeId.parseNda()
                if (!(nda != null && maybeBuildNode(nda))) return false
            }
            return true
        }

        /**
         * Short-circuits, so the driver is asked to build a node only when the node manager lacks
         * it.
         */
        private fun maybeBuildNode(nda: NodeDeviceAddress): Boolean {
            return nodeManager.containsNode(nda.nodeId) || buildNode(nda)
        }

        /**
         * Any exception from the driver becomes false; true only means the call returned, not that
         * the node was added.
         */
        private fun buildNode(nda: NodeDeviceAddress): Boolean = runCatching { driver.buildNode(nda.address, nda.nodeId); true }.getOrDefault(false)


        /**
         * Nodes are built first so the attribute reads can find them. The task runs as a
         * supervised child with its own exception handler, and the server thread blocks until the
         * values are awaited.
         */
        override fun read(
            context: AddressSpace.ReadContext, maxAge: Double, timestamps: TimestampsToReturn, readValueIds: List<ReadValueId>
        ): List<DataValue> {
            logger.debug("read maxAge={}, timestamps={}, readValueIds.size()={}", maxAge, timestamps, readValueIds.size)
            if (logger.isTraceEnabled) logger.trace(readValueIds.joinToString(transform = ReadTraceMessage))

            //build the nodes before reading them
            readValueIds.forEach {maybeBuildNode(it.nodeId)}

            val readExceptionHandler = DriverReadExceptionHandler(CoroutineExceptionHandler.Key, this)
            val values = coroutineScope.async(
                readExceptionHandler,
                block = ReadValuesTask(readValueIds, this, context, timestamps)
            )
            return runBlocking(block = AwaitReadValues(values))
        }

        /**
         * Every node id must parse as a device address, or the !! throws. Each await suspends
         * until the driver calls setValue on that item, so results come back in input order.
         */
        suspend fun readValueAttribute(readValueIds: List<ReadValueId>): List<DataValue> {
            val items = readValueIds.map { DeferredReadItem(it.nodeId.parseNda()!!) }
            driver.readItems(items)
            return items.map { it.deferred.await() }
        }

        /**
         * Answers non-Value attributes from built nodes through AttributeReader; a node missing
         * from the node manager gives Bad_NodeIdUnknown. There is exactly one result per input, in
         * input order.
         */
        fun readOtherAttribute(context: AddressSpace.ReadContext, timestamps: TimestampsToReturn, readValueIds: List<ReadValueId>): List<DataValue> {
            return readValueIds.map { readValueId ->
                nodeManager[readValueId.nodeId]?.let { node ->
                    AttributeReader.readAttribute(
                        context,
                        node,
                        readValueId.attributeId,
                        timestamps,
                        readValueId.indexRange,
                        readValueId.dataEncoding
                    )
                } ?: DataValue(StatusCodes.Bad_NodeIdUnknown)
            }
        }

        /**
         * Mirrors read: build the nodes, run the task under the supervisor with a write-specific
         * handler, and block until the statuses are awaited.
         */
        override fun write(
            context: AddressSpace.WriteContext, writeValues: List<WriteValue>
        ): List<StatusCode> {
            logger.debug("write writeValues.size()=${writeValues.size}")
            if (logger.isTraceEnabled) {
                logger.trace(writeValues.joinToString(transform = WriteTraceMessage))
            }

            //build the nodes before writing them
            writeValues.forEach { maybeBuildNode(it.nodeId) }

            val writeExceptionHandler = DriverWriteExceptionHandler(CoroutineExceptionHandler.Key, this)
            val results = coroutineScope.async(
                writeExceptionHandler,
                block = WriteValuesTask(writeValues, this)
            )
            return runBlocking(block = AwaitWriteResults(results))
        }

        /**
         * Grouping and collation are done by groupMapCollateSuspending, using a key and a group
         * writer that are both built from this fragment.
         */
        suspend fun writeValueAttributes(writeValues: List<WriteValue>): List<StatusCode> {
            return groupMapCollateSuspending(
                writeValues,
                NodeAccessLevelKey(this),
                AccessLevelGroupWriterFactory(this)
            )
        }

        /**
         * Every write to a non-Value attribute is refused with Bad_NotWritable, with one status
         * per input.
         */
        fun writeOtherAttributes(values: List<WriteValue>): List<StatusCode> = List(values.size) { StatusCode(StatusCodes.Bad_NotWritable) }

        /**
         * Items whose node id does not parse get Bad_InternalError and are dropped. The others
         * have their node built and are wrapped with the sampling interval truncated to Int, so
         * 250.7 becomes 250. addItems takes the model lock itself.
         */
        override fun onDataItemsCreated(dataItems: List<DataItem>) {
            val subscriptionItems = dataItems.mapNotNull { item ->
                val nda = item.readValueId.nodeId.parseNda()
                if (nda != null) {
                    maybeBuildNode(nda)
                    SubscriptionItemImpl(nda.address, item, item.samplingInterval.toInt())
                } else {
                    item.setQuality(StatusCode(StatusCodes.Bad_InternalError))
                    null
                }
            }
            driverSubscriptionModel.addItems(subscriptionItems)
        }

        /**
         * The lookup, rebuild, remove and add all happen under one lock, so listeners see the
         * removal of the old wrappers before the new ones are added. An item that no longer parses
         * is removed but not re-added. Unlike creation, this path does not build nodes.
         */
        override fun onDataItemsModified(dataItems: List<DataItem>) {
            synchronized(driverSubscriptionModel) {
                val previousSubscriptionItems = dataItems.mapNotNull { item ->
                    driverSubscriptionModel.subscriptionItems[item]
                }
                val subscriptionItems = dataItems.mapNotNull { item ->
                    val nda = item.readValueId.nodeId.parseNda()
                    if (nda != null) {
                        SubscriptionItemImpl(nda.address, item, item.samplingInterval.toInt())
                    } else {
                        item.setQuality(StatusCode(StatusCodes.Bad_InternalError))
                        null
                    }
                }
                driverSubscriptionModel.removeItems(previousSubscriptionItems)
                driverSubscriptionModel.addItems(subscriptionItems)
            }
        }

        /**
         * Only wrappers in the active map are found and removed here.
         */
        override fun onDataItemsDeleted(dataItems: List<DataItem>) {
            synchronized(driverSubscriptionModel) {
                val previousSubscriptionItems = dataItems.mapNotNull { item ->
                    driverSubscriptionModel.subscriptionItems[item]
                }
                driverSubscriptionModel.removeItems(previousSubscriptionItems)
            }
        }

        /**
         * Monitored items that are not DataItems are skipped. Disabling runs before enabling, both
         * under the same lock.
         */
        override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
            synchronized(driverSubscriptionModel) {
                val itemsToDisable = monitoredItems.filter { !it.isSamplingEnabled }.mapNotNull { it as? DataItem }
                driverSubscriptionModel.disableItems(itemsToDisable)

                val itemsToEnable = monitoredItems.filter { it.isSamplingEnabled }.mapNotNull { it as? DataItem }
                driverSubscriptionModel.enableItems(itemsToEnable)
            }
        }

        /**
         * Context passed to the driver, giving it this device's name, node context, subscription
         * model and the shared event loop and timer.
         */
        inner class DriverContextImpl : DriverContext {
            /**
             * The home folder is created only on the first getHomeFolder call.
             */
            private val _homeFolder by lazy(CreateDeviceHomeFolder(this))

            /**
             * Stores only the most recent error; passing null clears it.
             */
            private val lastConnectError = AtomicReference<Throwable>()

            override fun getDeviceName(): String = deviceContext.name
            override fun getGatewayContext(): GatewayContext = OpcUaModule.context

            override fun getHomeFolder(): File = _homeFolder

            override fun getNodeContext(): UaNodeContext = this@DriverAddressSpace.nodeContext
            override fun getSubscriptionModel(): DriverSubscriptionModel = this@DriverAddressSpace.driverSubscriptionModel

            override fun setLastConnectError(error: Throwable?) {
                lastConnectError.set(error)
            }

            override fun getEventLoop(): EventLoopGroup = OpcUa.SHARED_EVENT_LOOP
            override fun getWheelTimer(): HashedWheelTimer = OpcUa.SHARED_WHEEL_TIMER
            override fun getDeviceContext(): DeviceContext = this@LegacyDriverAdapter.deviceContext
        }
    }

    /**
     * Equality and hash use the DataItem, the rate and the node id, but not the address or the
     * address object, so two wrappers of the same item at the same rate are equal.
     */
    class SubscriptionItemImpl(
        val addr: String,
        val item: DataItem,
        val rate: Int
    ) : SubscriptionItem {
        private val nodeId: NodeId = item.readValueId.nodeId

        /**
         * Read and written under this wrapper's monitor, because the driver may set it from
         * another thread than the one reading it.
         */
        private var addrObj: Any? = null

        override fun setValue(value: DataValue) {
            item.setValue(value)
        }

        override fun getNodeId(): NodeId = nodeId
        override fun getAddress(): String = addr
        override fun getSamplingRate(): Int = rate

        override fun getAddressObject(): Any? = synchronized(this) { addrObj }
        override fun setAddressObject(obj: Any?) = synchronized(this) { addrObj = obj }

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
     * Every mutation locks this object, and the adapter also synchronizes on it for compound
     * steps; the monitor is reentrant, so addItems and removeItems can run inside those blocks.
     * Listeners are called while the lock is held.
     */
    private class DriverSubscriptionModelImpl : DriverSubscriptionModel {
        private val listeners = CopyOnWriteArrayList<DriverSubscriptionModel.ModelChangeListener>()

        //items whose sampling is disabled, kept until they are enabled again
        private val disabledItems = mutableMapOf<DataItem, SubscriptionItemImpl>()

        //All the items currently subscribed and known to us
        //NOTE: ALWAYS ACCESS UNDER SYNCHRONIZED(driverSubscriptionModel) BLOCK
        @get:JvmName("getSubscriptionItems_2")
        val subscriptionItems = mutableMapOf<DataItem, SubscriptionItemImpl>()

        override fun addModelChangeListener(listener: DriverSubscriptionModel.ModelChangeListener) {
            listeners += listener
        }

        override fun removeModelChangeListener(listener: DriverSubscriptionModel.ModelChangeListener) {
            listeners -= listener
        }

        /**
         * Returns a copy taken under the lock, so callers can iterate it while the maps change.
         */
        override fun getSubscriptionItems(): List<SubscriptionItem> {
            return synchronized(this) { ImmutableList.copyOf<SubscriptionItem>(subscriptionItems.values) }
        }

        /**
         * Example: given wrappers for A, which is disabled, and B, A replaces its kept wrapper, B
         * goes into the active map, and listeners receive only [B].
         */
        fun addItems(items: List<SubscriptionItemImpl>) {
            synchronized(this) {
                // Keyed by DataItem, so adding an item already present replaces its earlier
                // wrapper.
                // Items whose sampling is disabled only replace their kept wrapper and stay
                // unsubscribed until enabled.
                val (disabled, active) = items.partition { disabledItems.containsKey(it.item) }
                disabled.forEach { disabledItems[it.item] = it }
                active.forEach { subscriptionItems[it.item] = it }
                if (active.isNotEmpty()) listeners.forEach { it.itemsAdded(active) }
            }
        }
        /**
         * Listeners get the whole list passed in, even entries that were not in the map.
         */
        fun removeItems(items: List<SubscriptionItemImpl>) {
            synchronized(this) {
                items.forEach { subscriptionItems.remove(it.item) }
                if (items.isNotEmpty()) listeners.forEach { it.itemsRemoved(items) }
            }
        }

        /**
         * Only active items are moved: each wrapper is parked in disabledItems before removeItems
         * drops it and notifies itemsRemoved.
         */
        fun disableItems(items: List<DataItem>) {
            synchronized(this) {
                removeItems(
                    items.mapNotNull { item ->
                        subscriptionItems[item]?.also { disabledItems[item] = it }
                    }
                )
            }
        }
        /**
         * Taking the wrappers out of disabledItems first makes addItems count them as active, so
         * listeners are told they were added.
         */
        fun enableItems(items: List<DataItem>) {
            addItems(items.mapNotNull { disabledItems.remove(it) })
        }
    }


    /**
     * The driver answers by calling setValue, which completes the deferred that readValueAttribute
     * awaits; CompletableDeferred ignores completions after the first.
     */
    private class DeferredReadItem(private val nda: NodeDeviceAddress) : ReadItem {
        val deferred = CompletableDeferred<DataValue>()
        private val addrObject = AtomicReference<Any>()
        override fun setValue(value: DataValue) { deferred.complete(value) }
        override fun getNodeId() = nda.nodeId
        override fun getAddress() = nda.address
        override fun getAddressObject(): Any? = addrObject.get()
        override fun setAddressObject(obj: Any?) { addrObject.set(obj) }
    }

    /**
     * Write counterpart: setWriteStatus completes the deferred with the driver's status; later
     * completions are ignored.
     */
    internal class DeferredWriteItem(private val nda: NodeDeviceAddress, val value: Variant) : WriteItem {
        val deferred = CompletableDeferred<StatusCode>()
        override fun getNodeId() = nda.nodeId
        override fun getAddress() = nda.address
        override fun getAddressObject(): Any? = addrObject.get()
        override fun setAddressObject(obj: Any?) = addrObject.set(obj)
        override fun getWriteValue() = value
        private val addrObject = AtomicReference<Any>()
        override fun setWriteStatus(status: StatusCode) {deferred.complete(status)}
    }

    /**
     * A fun interface, so a lambda can be passed as the factory.
     */
    fun interface DriverFactory<S> {
        fun createDriver(context: DriverContext, profileConfig: DeviceProfileConfig, deviceConfig: S): Driver
    }

    companion object {
        @JvmField
        val INSTANCES: ConcurrentMap<String, LegacyDriverAdapter<*>> = Maps.newConcurrentMap()
    }
}
