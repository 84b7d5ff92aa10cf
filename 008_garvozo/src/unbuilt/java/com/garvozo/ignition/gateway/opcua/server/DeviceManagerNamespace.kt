/*
 * Runs an OPC UA namespace at a fixed index that holds a "Devices" folder, plus one address space
 * per running device registered with this composite. Devices are built from persisted
 * DeviceSettingsRecords. Registering a DeviceType rebuilds every stored device of that type, and a
 * record listener reacts to added, updated and deleted records. Running devices are tracked in two
 * maps, id to name and name to address space, guarded by this object's monitor.
 * DeviceManagerAddressSpace owns the root folder and samples its own nodes for data items. Each
 * DeviceAddressSpace forwards services to its device and records subscribed items in the shared
 * subscription model, going read-only when the server settings and redundancy state require it.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.BiMap
import com.google.common.collect.HashBiMap
import com.google.common.collect.ImmutableList
import com.google.common.collect.ListMultimap
import com.google.common.collect.Maps
import com.google.common.collect.Multimaps
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSubscriptionModel
import com.garvozo.ignition.gateway.opcua.server.api.DeviceType
import com.garvozo.ignition.gateway.opcua.server.api.OpcUaExecutor
import com.garvozo.ignition.gateway.opcua.util.SampledDataItem
import com.garvozo.ignition.gateway.opcua.util.groupMapCollate
import com.garvozo.ignition.gateway.web.models.KeyValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.api.AddressSpace
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceServices
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpace
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.api.Namespace
import org.eclipse.milo.opcua.sdk.server.api.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.sdk.server.api.services.ViewServices
import org.eclipse.milo.opcua.sdk.server.namespaces.VendorServerInfoNodes
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ushort
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue
import org.slf4j.LoggerFactory
import fenmevik.dataset.SQuery

/**
 * Acts as both the namespace and the composite of address spaces, so everything registered here is
 * reached through this object's filter and namespace index.
 */
class DeviceManagerNamespace(server: OpcUaServer) : AddressSpaceComposite(server), Namespace {
    private val logger = LoggerFactory.getLogger(javaClass)

    private val context = OpcUaModule.context

    private val addressSpace = DeviceManagerAddressSpace()

    /**
     * Accepts any NodeId in this namespace's index, 1. namespaceIndex is read on each call, so the
     * lambda does not depend on initialization order.
     */
    private val addressSpaceFilter = SimpleAddressSpaceFilter.create { nodeId ->
        nodeId.namespaceIndex == namespaceIndex
    }

    /**
     * Keyed by typeId. createDevice looks a settings record's type up here, so records whose type
     * is not registered produce no device.
     */
    private val deviceTypes = Maps.newConcurrentMap<String, DeviceType>()

    /**
     * Settings record id to device name. Because it is a BiMap, its inverse view lets
     * unregisterDeviceType drop entries by name alone.
     */
    private val devicesById: BiMap<Long, String> = HashBiMap.create()
    /**
     * Keyed by the device's own name, which is what the id map stores as its value.
     */
    private val devicesByName = Maps.newConcurrentMap<String, DeviceAddressSpace>()

    /**
     * Shared by every DeviceContext, so devices read their subscribed items from the same model
     * the address spaces update.
     */
    internal val deviceSubscriptionModel = DeviceSubscriptionModelImpl()

    private val deviceSettingsRecordListener = DeviceSettingsRecordListener()
    private val serverSettingsRecordListener = ServerSettingsRecordListener()

    /**
     * The address space starts first, adding the Devices folder node, before record listeners are
     * attached. Devices created from record events therefore find their root folder in place.
     */
    override fun onStartup() {
        super.onStartup()

        addressSpace.startup()
        DeviceSettingsRecord.META.addRecordListener(deviceSettingsRecordListener)
        OpcUaServerSettingsRecord.META.addRecordListener(serverSettingsRecordListener)
    }

    /**
     * Listeners are removed after the address space is shut down, so record events arriving during
     * shutdown still reach the listener.
     */
    override fun onShutdown() {
        super.onShutdown()

        addressSpace.shutdown()
        DeviceSettingsRecord.META.removeRecordListener(deviceSettingsRecordListener)
        OpcUaServerSettingsRecord.META.removeRecordListener(serverSettingsRecordListener)
    }

    override fun getFilter(): AddressSpaceFilter {
        return addressSpaceFilter
    }

    override fun getNamespaceUri(): String {
        return NAMESPACE_URI
    }

    override fun getNamespaceIndex(): UShort {
        return NAMESPACE_INDEX
    }

    /**
     * Returns null when no running device has that name. Failed or disabled devices are never in
     * the map.
     */
    fun getDevice(name: String): Device? = synchronized(this) {
        devicesByName[name]?.device
    }

    /**
     * Copies the values under the lock so callers can iterate after it is released.
     */
    fun getDevices(): List<Device> = synchronized(this) {
        devicesByName.values.map { it.device }.toList()
    }

    /**
     * Holds the lock for the whole rebuild. This is safe for the nested synchronized calls below
     * because JVM monitors are reentrant. The schema is updated before any query so the type's
     * settings table exists.
     */
    fun registerDeviceType(deviceType: DeviceType) = synchronized(this) {
        deviceType.settingsRecordType?.let { settingsRecordType ->
            context.schemaUpdater.updatePersistentRecords(settingsRecordType)
        }

        deviceTypes[deviceType.typeId] = deviceType

        // Each stored record of this type is first stopped if it is running, then recreated. For
        // example, records 5 and 7 of type X are each restarted in turn. A disabled record ends up
        // stopped and not recreated.
        context.persistenceInterface.query(
            SQuery(DeviceSettingsRecord.META).eq(DeviceSettingsRecord.TYPE, deviceType.typeId)
        ).forEach { settings ->
            deleteAndShutdownDevice(settings.id)
            createAndStartupDevice(settings)
        }
    }

    /**
     * Removing the type first means later createDevice calls for it return null.
     */
    fun unregisterDeviceType(deviceType: DeviceType) = synchronized(this) {
        deviceTypes.remove(deviceType.typeId)

        // filter builds a new map, so removing from devicesByName inside forEach does not alter
        // the collection being iterated.
        devicesByName.filter { it.value.device.typeId == deviceType.typeId }
            .map { it.key }
            .forEach { name ->
                devicesById.inverse().remove(name)
                val device = devicesByName.remove(name)?.device

                // Receives the removed device, which is null if the name was already gone, after
                // both maps are cleared.
                OpcUaExecutor.execute(DeviceManagerNamespaceUnregisterDeviceTypeClosure1x1x1(device))
            }
    }

    /**
     * Builds the device and wraps it, but does not start it. The caller decides whether it becomes
     * visible.
     */
    private fun createDevice(settings: DeviceSettingsRecord): DeviceAddressSpace? {
        synchronized(this) {
            val deviceType = deviceTypes[settings.type]
            if (deviceType != null) {
                val deviceContext = newDeviceContext(settings)
                return DeviceAddressSpace(deviceType.createDevice(deviceContext, settings))
            }

            return null
        }
    }

    /**
     * Startup runs outside the lock. The maps are filled only after startup succeeds, so a device
     * that throws never becomes reachable by name or id.
     */
    internal fun createAndStartupDevice(settings: DeviceSettingsRecord) {
        logger.debug("Creating Device name=${settings.name} type=${settings.type}")

        if (settings.enabled) {
            createDevice(settings)?.let { deviceAddressSpace ->
                val deviceName = deviceAddressSpace.device.name

                try {
                    logger.debug("Starting Device name=${settings.name} type=${settings.type}")

                    deviceAddressSpace.startup()

                    synchronized(this) {
                        devicesByName[deviceName] = deviceAddressSpace
                        devicesById[settings.id] = deviceName
                    }
                } catch (ex: Throwable) {
                    logger.error("Device '${deviceName}' failed to start", ex)

                    // DeviceAddressSpace.onStartup registers itself before starting the device, so
                    // a failed start must still be unregistered from the composite. The device's
                    // own shutdown failure is logged rather than rethrown.
                    unregister(deviceAddressSpace)
                    try {
                        deviceAddressSpace.device.shutdown()
                    } catch (t: Throwable) {
                        logger.error("Device '${deviceName}' failed to shut down", t)
                    }
                }
            }
        }
    }

    /**
     * Both lookups happen under the lock, but the shutdown itself does not. An id that is not
     * running does nothing.
     */
    internal fun deleteAndShutdownDevice(id: Long) {
        logger.debug("Deleting Device id=$id")

        val deviceAddressSpace = synchronized(this) {
            devicesById[id]
                ?.let { devicesByName[it] }
        }

        if (deviceAddressSpace != null) {
            val device = deviceAddressSpace.device

            logger.debug("Stopping Device name=${device.name} type=${device.typeId}")

            deviceAddressSpace.shutdown()

            synchronized(this) {
                // Removed by device.name, the same key createAndStartupDevice used, rather than by
                // settings.name.
                devicesByName.remove(device.name)
                devicesById.remove(id)
            }
        }
    }

    /**
     * Every getter reads the current value on each access, except name, which is fixed to the
     * record this context was made for.
     */
    private fun newDeviceContext(settings: DeviceSettingsRecord): DeviceContext {
        return object : DeviceContext {
            override val gatewayContext: GatewayContext
                get() = OpcUaModule.context

            override val name: String
                get() = settings.name
            override val namespaceIndex: UShort
                get() = this@DeviceManagerNamespace.namespaceIndex
            override val namespaceUri: String
                get() = this@DeviceManagerNamespace.namespaceUri
            override val rootNodeId: NodeId
                get() = this@DeviceManagerNamespace.addressSpace.deviceRootFolder.nodeId
            override val server: OpcUaServer
                get() = this@DeviceManagerNamespace.server
            override val subscriptionModel: DeviceSubscriptionModelImpl
                get() = this@DeviceManagerNamespace.deviceSubscriptionModel
        }
    }

    /**
     * Declared after the properties, so it runs once they are built. It binds NAMESPACE_URI to
     * index 1 in the server's namespace table.
     */
    init {
        server.namespaceTable.putUri(NAMESPACE_URI, NAMESPACE_INDEX)
    }

    /**
     * Manages the Devices folder and the vendor info nodes, and samples values for monitored items
     * on nodes in its own node manager.
     */
    inner class DeviceManagerAddressSpace : ManagedAddressSpace(this@DeviceManagerNamespace.server) {
        private val sampledDataItems = Maps.newConcurrentMap<DataItem, SampledDataItem>()

        /**
         * As a SupervisorJob, a failing sampling coroutine does not cancel its siblings. The scope
         * runs them on the Default dispatcher.
         */
        internal val supervisor = SupervisorJob()
        private val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)

        private val addressSpaceFilter = SimpleAddressSpaceFilter.create(
            DeviceManagerNamespaceDeviceManagerAddressSpaceAddressSpaceFilterClosure(this)
        )

        /**
         * Built at construction, but added to the node manager only in onStartup. Devices use its
         * NodeId as their rootNodeId.
         */
        val deviceRootFolder = UaFolderNode(
            this.nodeContext,
            NodeId(namespaceIndex, "Devices"),
            QualifiedName(namespaceIndex, "Devices"),
            LocalizedText("Devices")
        )

        override fun onStartup() {
            super.onStartup()

            nodeManager.addNode(deviceRootFolder)

            // An inverse HasComponent reference from the Objects folder places Devices under
            // Objects when browsing.
            deviceRootFolder.addReference(
                Reference(
                    deviceRootFolder.nodeId,
                    Identifiers.HasComponent,
                    Identifiers.ObjectsFolder.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            VendorServerInfoNodes.add(this.nodeContext)
        }

        override fun onShutdown() {
            super.onShutdown()

            runBlocking(block = DeviceManagerNamespaceDeviceManagerAddressSpaceOnShutdownClosure(this))
        }

        /**
         * Registration is redirected to the outer composite, so nodes this space manages are
         * served through the namespace.
         */
        override fun registerAddressSpace(addressSpace: AddressSpace) {
            this@DeviceManagerNamespace.register(addressSpace)
        }

        override fun unregisterAddressSpace(addressSpace: AddressSpace) {
            this@DeviceManagerNamespace.unregister(addressSpace)
        }

        override fun getFilter(): AddressSpaceFilter {
            return addressSpaceFilter
        }

        /**
         * Only items whose node exists in the node manager get a sampling job. Each job is started
         * before it is stored, so every stored job is already running.
         */
        override fun onDataItemsCreated(dataItems: MutableList<DataItem>) {
            dataItems.forEach { dataItem ->
                val readValueId = dataItem.readValueId
                val nodeId = readValueId.nodeId

                nodeManager.get(nodeId)?.let { node ->
                    SampledNode(dataItem, coroutineScope, node).also {
                        // Start the job
                        it.startup()

                        // Store the job in the job map
                        sampledDataItems[dataItem] = it
                    }
                }
            }
        }

        /**
         * Items with no sampling job are ignored. Sampling jobs exist only for nodes this space
         * owns.
         */
        override fun onDataItemsModified(dataItems: MutableList<DataItem>) {
            dataItems.forEach { dataItem ->
                sampledDataItems[dataItem]?.modifyRate(dataItem.samplingInterval)
            }
        }

        /**
         * Every deleted item loses its job. Only items whose NodeId parses with parseNda are
         * reported to the subscription model.
         */
        override fun onDataItemsDeleted(dataItems: MutableList<DataItem>) {
            // Group together all the DataItems by their device so that the subscription model can be notified
            // per device below
            val deviceItems = dataItems.fold(ArrayListMultimap.create<String, DataItem>()) { map, item ->
                val nodeId = item.readValueId.nodeId

                // Store the item in the map
                nodeId.parseNda()?.let {
                    // Items sharing a device name collect under one key in the multimap.
                    map.put(it.deviceName, item)
                }

                // If there's a job associated, shut it down
                sampledDataItems.remove(item)?.shutdown()

                map
            }

            // For each device that has changed, notify the subscription model
            deviceItems.keySet().forEach { deviceName ->
                val dataItems = deviceItems[deviceName]

                // For example, deleted items a and b of "Pump" and c of "Valve" give two calls:
                // ("Pump", [a, b]) and ("Valve", [c]).
                deviceSubscriptionModel.itemsDeleted(deviceName, dataItems)
            }
        }

        /**
         * Monitored items are matched to jobs by identity with the DataItem keys. Items without a
         * job are skipped.
         */
        override fun onMonitoringModeChanged(monitoredItems: MutableList<MonitoredItem>) {
            monitoredItems.forEach {
                sampledDataItems[it]?.isSamplingEnabled = it.isSamplingEnabled
            }
        }

        /**
         * Samples by reading the node's attribute through its own readAttribute each tick, using
         * the item's attribute id, index range and encoding, and returning both timestamps.
         */
        private inner class SampledNode(item: DataItem, scope: CoroutineScope, private val node: UaNode) :
            SampledDataItem(item, scope, OpcUaModule.getTickManager()) {

            override suspend fun sampleCurrentValue(currentTime: Long): DataValue {
                val context = AttributeContext(this@DeviceManagerAddressSpace.server)

                return node.readAttribute(
                    context,
                    item.readValueId.attributeId,
                    TimestampsToReturn.Both,
                    item.readValueId.indexRange,
                    item.readValueId.dataEncoding
                )
            }
        }
    }

    /**
     * Wraps one Device. Its filter decides which nodes route to this device, and every service
     * call is handed to the device.
     */
    inner class DeviceAddressSpace(val device: Device) : AbstractLifecycle(),
        AddressSpace,
        AddressSpaceServices {

        private val addressSpaceFilter = SimpleAddressSpaceFilter.create(
            DeviceManagerNamespaceDeviceAddressSpaceAddressSpaceFilterClosure(this)
        )

        /**
         * registerFirst puts this space ahead of those registered earlier, so nodes it accepts
         * reach the device first.
         */
        override fun onStartup() {
            this@DeviceManagerNamespace.registerFirst(this)

            device.startup()
        }

        /**
         * Unregistered before the device shuts down, so no new requests are routed to a stopping
         * device.
         */
        override fun onShutdown() {
            this@DeviceManagerNamespace.unregister(this)

            device.shutdown()
        }

        override fun getFilter(): AddressSpaceFilter {
            return addressSpaceFilter
        }

        override fun read(
            context: AttributeServices.ReadContext,
            maxAge: Double?,
            timestamps: TimestampsToReturn,
            readValueIds: List<ReadValueId>
        ) {
            // In read-only mode, reads still go ahead. They pass through groupMapCollate with the
            // two closures, and the collated result is delivered to the context through the
            // consumer closure.
            if (isReadOnly()) {
                readValueIds.groupMapCollate(
                    DeviceManagerNamespaceDeviceAddressSpaceReadFutureClosure,
                    DeviceManagerNamespaceDeviceAddressSpaceReadFutureClosure2(this@DeviceAddressSpace, context, maxAge, timestamps)
                )
                    .thenAccept(
                        DeviceManagerNamespaceSamJavaUtilFunctionConsumerClosure0(
                            DeviceManagerNamespaceDeviceAddressSpaceReadClosure(context)
                        )
                    )
            } else {
                device.read(context, maxAge, timestamps, readValueIds)
            }
        }

        override fun write(context: AttributeServices.WriteContext, writeValues: List<WriteValue>) {
            // Answers with one Bad_NotWritable per WriteValue, in order, without consulting the
            // device. For example, three writes yield three Bad_NotWritable codes.
            if (isReadOnly()) {
                writeValues.map {
                    StatusCode(StatusCodes.Bad_NotWritable)
                }.let(context::success)
            } else {
                device.write(context, writeValues)
            }
        }

        /**
         * The model is updated before the device is told, so getDataItems called from the device's
         * callback already includes the new items.
         */
        override fun onDataItemsCreated(dataItems: List<DataItem>) {
            deviceSubscriptionModel.itemsCreated(device.name, dataItems)

            device.onDataItemsCreated(dataItems)
        }

        /**
         * Items leave the model before the device hears of the deletion. Removing an item that is
         * already gone does nothing.
         */
        override fun onDataItemsDeleted(dataItems: List<DataItem>) {
            deviceSubscriptionModel.itemsDeleted(device.name, dataItems)

            device.onDataItemsDeleted(dataItems)
        }

        override fun onDataItemsModified(dataItems: MutableList<DataItem>) {
            device.onDataItemsModified(dataItems)
        }

        override fun onMonitoringModeChanged(monitoredItems: MutableList<MonitoredItem>) {
            device.onMonitoringModeChanged(monitoredItems)
        }

        override fun browse(
            context: ViewServices.BrowseContext,
            viewDescription: ViewDescription?,
            nodeId: NodeId
        ) {
            device.browse(context, viewDescription, nodeId)
        }

        override fun getReferences(
            context: ViewServices.BrowseContext,
            viewDescription: ViewDescription?,
            nodeId: NodeId
        ) {
            device.getReferences(context, viewDescription, nodeId)
        }

        /**
         * Read-only only when the setting is on and this node is not the active redundant node. It
         * is checked on every request, so changes apply at once.
         */
        private fun isReadOnly(): Boolean {
            if (serverSettingsRecordListener.readOnlyWhenInactiveNode) {
                val redundancyManager = context.redundancyManager
                if (!redundancyManager.isActive) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Tracks, per device name, the data items currently subscribed on that device.
     */
    inner class DeviceSubscriptionModelImpl : DeviceSubscriptionModel {
        /**
         * A synchronized ListMultimap. Iterating its views needs an explicit lock on the multimap
         * itself.
         */
        val subscribedItems: ListMultimap<String, DataItem> = Multimaps.synchronizedListMultimap(
            ArrayListMultimap.create()
        )

        /**
         * Copies under the multimap's lock because copying iterates the view. An unknown device
         * name yields an empty list.
         */
        override fun getDataItems(deviceName: String): ImmutableList<DataItem> {
            synchronized(subscribedItems) {
                return ImmutableList.copyOf(subscribedItems[deviceName])
            }
        }

        internal fun itemsCreated(deviceName: String, items: List<DataItem>) {
            subscribedItems.putAll(deviceName, items)
        }

        /**
         * Each call removes a single matching entry per item. Items absent for that device are
         * ignored.
         */
        internal fun itemsDeleted(deviceName: String, items: List<DataItem>) {
            items.forEach {
                subscribedItems.remove(deviceName, it)
            }
        }
    }

    /**
     * Each event runs its closure under runBlocking, holding the persistence callback thread until
     * the closure finishes.
     */
    inner class DeviceSettingsRecordListener : IRecordListener<DeviceSettingsRecord> {
        override fun recordAdded(settings: DeviceSettingsRecord) {
            runBlocking(block = DeviceManagerNamespaceDeviceSettingsRecordListenerRecordAddedClosure(this, settings))
        }

        override fun recordUpdated(settings: DeviceSettingsRecord) {
            runBlocking(block = DeviceManagerNamespaceDeviceSettingsRecordListenerRecordUpdatedClosure(this, settings))
        }

        override fun recordDeleted(key: KeyValue) {
            runBlocking(block = DeviceManagerNamespaceDeviceSettingsRecordListenerRecordDeletedClosure(this, key))
        }
    }

    private inner class ServerSettingsRecordListener : RecordListenerAdapter<OpcUaServerSettingsRecord>() {
        @Volatile
        var readOnlyWhenInactiveNode: Boolean = false

        /**
         * Runs when the namespace is constructed. If server settings record 0 is missing, the flag
         * stays false.
         */
        init {
            val settings = context.persistenceInterface.queryOne(
                SQuery(OpcUaServerSettingsRecord.META)
                    .eq(OpcUaServerSettingsRecord.ID, 0L)
            )

            readOnlyWhenInactiveNode = settings?.readOnlyWhenInactiveNode ?: false
            logger.debug("readOnlyWhenInactive=${readOnlyWhenInactiveNode}")
        }

        /**
         * Only recordUpdated is overridden. Other record events fall through to
         * RecordListenerAdapter.
         */
        override fun recordUpdated(record: OpcUaServerSettingsRecord) {
            readOnlyWhenInactiveNode = record.readOnlyWhenInactiveNode
            logger.info("readOnlyWhenInactive=${readOnlyWhenInactiveNode}")
        }
    }

    companion object {
        /**
         * Fixed index used for the filter, the namespace table entry and every NodeId made here.
         */
        val NAMESPACE_INDEX: UShort = ushort(1)

        const val NAMESPACE_URI = "urn:garvozo:ignition:opcua:devices"
    }
}
