package com.garvozo.ignition.gateway.opcua.server

import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.BiMap
import com.google.common.collect.HashBiMap
import com.google.common.collect.ImmutableList
import com.google.common.collect.ListMultimap
import com.google.common.collect.Maps
import com.google.common.collect.Multimaps
import com.garvozo.ignition.common.sqltags.model.types.DataType
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSubscriptionModel
import com.garvozo.ignition.gateway.opcua.server.api.DeviceType
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.util.SampledDataItem
import com.garvozo.ignition.gateway.opcua.util.groupMapCollate
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager
import com.garvozo.ignition.gateway.web.models.KeyValue
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.LifecycleManager
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.AddressSpace
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFragment
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpaceFragment
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.sdk.server.api.services.MethodServices
import org.eclipse.milo.opcua.sdk.server.api.services.ViewServices
import org.eclipse.milo.opcua.sdk.server.namespaces.VendorServerInfoNodes
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import fenmevik.dataset.SQuery

internal class DeviceManager(server: OpcUaServer) : AddressSpaceComposite(server), Lifecycle {
    internal val logger: Logger = LoggerFactory.getLogger(javaClass)

    private val context: GatewayContext = OpcUaModule.context
    internal val addressSpace: DeviceManagerAddressSpace = DeviceManagerAddressSpace()

    private val deviceTypes: ConcurrentMap<String, DeviceType> = Maps.newConcurrentMap()

    // approximate count, some devices may not start for one reason or another
    private val deviceCount: AtomicInteger = AtomicInteger(0)

    /** Guarded by 'this' */
    private val devicesById: BiMap<Long, String> = HashBiMap.create()

    /** Guarded by 'this' */
    private val devicesByName: ConcurrentMap<String, DeviceAddressSpace> = Maps.newConcurrentMap()

    internal val deviceSubscriptionModel: DeviceSubscriptionModelImpl = DeviceSubscriptionModelImpl()

    private val deviceSettingsRecordListener: DeviceSettingsRecordListener =
        DeviceSettingsRecordListener()
    private val serverSettingsRecordListener: ServerSettingsRecordListener =
        ServerSettingsRecordListener()

    internal val deviceSystemTags: DeviceStatusTagManager = DeviceStatusTagManager()

    private val lifecycleManager: LifecycleManager =
        LifecycleManager().apply {
            addLifecycle(
                object : Lifecycle {
                    override fun startup() {
                        deviceSystemTags.start(context.tagManager.systemTags)
                        addressSpace.startup()

                        DeviceSettingsRecord.META.addRecordListener(deviceSettingsRecordListener)
                        OpcUaServerSettingsRecord.META.addRecordListener(
                            serverSettingsRecordListener
                        )

                        // Refreshes the device status tags every 1000 ms; the same two names must
                        // be passed to unRegister on shutdown.
                        context.executionManager.register(
                            "DeviceManagerNamespace",
                            "SystemTagsRefresh",
                            deviceSystemTags,
                            1000,
                            TimeUnit.MILLISECONDS,
                        )
                    }

                    override fun shutdown() {
                        deviceSystemTags.shutdown()
                        addressSpace.shutdown()

                        DeviceSettingsRecord.META.removeRecordListener(deviceSettingsRecordListener)
                        OpcUaServerSettingsRecord.META.removeRecordListener(
                            serverSettingsRecordListener
                        )

                        context.executionManager.unRegister(
                            "DeviceManagerNamespace",
                            "SystemTagsRefresh",
                        )
                    }
                }
            )
        }

    override fun startup() = lifecycleManager.startup()

    override fun shutdown() = lifecycleManager.shutdown()

    fun getDevice(name: String): Device? =
        synchronized(this@DeviceManager) { devicesByName[name]?.device }

    fun restartDevice(name: String) {
        val settings =
            context.persistenceInterface.queryOne(
                SQuery(DeviceSettingsRecord.META).eq(DeviceSettingsRecord.NAME, name)
            ) ?: throw Exception("Device '$name' doesn't exist.")

        logger.debug("Restarting Device name=${settings.name} type=${settings.type}")

        // The running device is torn down before its replacement starts, so both are never
        // registered under the same name at once.
        deleteAndShutdownDevice(settings.id)
        createAndStartupDevice(settings)
    }

    fun getDevices(): List<Device> =
        synchronized(this@DeviceManager) { devicesByName.values.map(DeviceAddressSpace::device).toList() }

    fun registerDeviceType(deviceType: DeviceType) {
        synchronized(this@DeviceManager) {
            val settingsRecordType = deviceType.getSettingsRecordType()

            if (settingsRecordType != null) {
                // Runs before any device of this type is created, so the type's own settings table
                // matches its record class when records are queried.
                context.schemaUpdater.updatePersistentRecords(settingsRecordType)
            }

            deviceTypes[deviceType.getTypeId()] = deviceType

            val existingSettings =
                context.persistenceInterface.query(
                    SQuery(DeviceSettingsRecord.META)
                        .eq(DeviceSettingsRecord.TYPE, deviceType.getTypeId())
                )

            // Each stored record for this type is recreated, so a type registered again replaces
            // any device of that type already running.
            for (settings in existingSettings) {
                deleteAndShutdownDevice(settings.id)
                createAndStartupDevice(settings)
                deviceSystemTags.addDevice(settings)
            }
        }
    }

    fun unregisterDeviceType(deviceType: DeviceType) {
        synchronized(this@DeviceManager) {
            deviceTypes -= deviceType.getTypeId()

            for (deviceName in
                devicesByName
                    .filterValues { it.device.getTypeId() == deviceType.getTypeId() }
                    .keys
                    .toList()) {
                // The id mapping is removed through the inverse view so devicesById and
                // devicesByName stay consistent for the same name.
                val id = devicesById.inverse().remove(deviceName)

                devicesByName.remove(deviceName)?.device?.run {
                    try {
                        shutdown()
                    } finally {
                        // Runs in finally so a device whose shutdown throws is still uncounted.
                        deviceCount.decrementAndGet()
                    }
                }

                if (id != null) {
                    deviceSystemTags.removeDevice(id)
                }
            }
        }
    }

    private fun createDevice(settings: DeviceSettingsRecord): DeviceAddressSpace? =
        synchronized(this@DeviceManager) {
            // Returns null when no type with this id is registered; the caller then treats the
            // device as failed and releases its slot.
            deviceTypes[settings.type]?.let { deviceType ->
                val deviceContext = newDeviceContext(settings)
                deviceType.createDevice(deviceContext, settings)
                    .let { DeviceAddressSpace(it) }
            }
        }

    internal fun createAndStartupDevice(settings: DeviceSettingsRecord) {
        logger.debug("Creating Device name=${settings.name} type=${settings.type}")

        if (settings.enabled) {
            // do not start a device and its subscriptions if the device limit has been reached.
            val deviceLimit = OpcUaModule.getDeviceLimit()
            // The counter is bumped before the check so concurrent callers each reserve a slot
            // atomically; with a limit of 2 and a count of 2, the third caller sees 3, rolls back
            // to 2 and returns without starting.
            if (deviceCount.incrementAndGet() > deviceLimit) {
                deviceCount.decrementAndGet()
                logger.debug(
                    "Device limit ($deviceLimit) reached! Will not start Device " +
                        "name=${settings.name} type=${settings.type}"
                )
                return
            }

            val device = createDevice(settings)

            if (device != null) {
                val deviceName = device.device.name
                try {
                    logger.debug("Starting Device name=${settings.name} type=${settings.type}")
                    device.startup()

                    // The maps are filled only after startup returns, so a device that throws
                    // while starting is never listed by getDevice or getDevices.
                    synchronized(this@DeviceManager) {
                        devicesByName[deviceName] = device
                        devicesById[settings.id] = deviceName
                    }
                } catch (t: Throwable) {
                    logger.error("Device '$deviceName' failed to start", t)
                    // don't count devices that fail to start
                    deviceCount.decrementAndGet()
                }
            } else {
                // don't count devices that fail to start
                deviceCount.decrementAndGet()
            }
        } else {
            // Disabled devices are recorded by id only, with no address space, so a later delete
            // can still report their name.
            synchronized(this@DeviceManager) { devicesById[settings.id] = settings.name }
        }
    }

    /** @return name of the device deleted or null if no device was associated with id */
    internal fun deleteAndShutdownDevice(id: Long): String? {
        logger.debug("Deleting Device id=$id")

        var deviceName: String?
        var deviceAddressSpace: DeviceAddressSpace?
        synchronized(this@DeviceManager) {
            deviceName = devicesById.get(id)
            deviceAddressSpace = deviceName?.let { devicesByName[it] }
        }

        deviceAddressSpace?.run {
            try {
                val device = this.device
                logger.debug("Stopping Device name=${device.name} type=${device.getTypeId()}")
                shutdown()

                synchronized(this@DeviceManager) {
                    devicesByName -= device.name
                    devicesById -= id
                }
            } finally {
                // Decrements even when shutdown throws, so a device that was counted on start is
                // always uncounted on removal.
                deviceCount.decrementAndGet()
            }
        } ?: deviceName?.let { _ -> synchronized(this@DeviceManager) { devicesById -= id } }

        return deviceName
    }

    private fun newDeviceContext(settings: DeviceSettingsRecord): DeviceContext =
        DeviceManagerNewDeviceContextClosure(settings, this@DeviceManager)

    private inner class DeviceSettingsRecordListener :
        IRecordListener<DeviceSettingsRecord> {

        override fun recordAdded(settings: DeviceSettingsRecord): Unit = runBlocking(
            block = DeviceManagerDeviceSettingsRecordListenerRecordAddedClosure(this@DeviceManager, settings)
        )

        override fun recordDeleted(key: KeyValue): Unit = runBlocking(
            block = DeviceManagerDeviceSettingsRecordListenerRecordDeletedClosure(this@DeviceManager, key)
        )

        override fun recordUpdated(settings: DeviceSettingsRecord): Unit = runBlocking(
            block = DeviceManagerDeviceSettingsRecordListenerRecordUpdatedClosure(settings, this@DeviceManager)
        )
    }

    private inner class ServerSettingsRecordListener :
        RecordListenerAdapter<OpcUaServerSettingsRecord>() {

        /**
         * Volatile because record updates write it on the listener thread while request threads
         * read it through isReadOnly.
         */
        @Volatile
        var readOnlyWhenInactiveNode: Boolean =
            context.persistenceInterface
                .queryOne(
                    SQuery(OpcUaServerSettingsRecord.META)
                        .eq(OpcUaServerSettingsRecord.ID, 0L)
                )
                ?.readOnlyWhenInactiveNode ?: false

        init {
            logger.debug("readOnlyWhenInactive=$readOnlyWhenInactiveNode")
        }

        override fun recordUpdated(record: OpcUaServerSettingsRecord) {
            readOnlyWhenInactiveNode = record.readOnlyWhenInactiveNode
            logger.info("readOnlyWhenInactive=$readOnlyWhenInactiveNode")
        }
    }

    internal inner class DeviceAddressSpace(val device: Device) : AddressSpace, AddressSpaceFragment, Lifecycle {
        private val filter: SimpleAddressSpaceFilter =
            SimpleAddressSpaceFilter.create {
                // Only namespace index 1 holds device nodes; a node belongs to this device when
                // its parsed name matches the device name.
                if (it.namespaceIndex.toInt() == 1) {
                    parseNda(it)?.deviceName == device.name
                } else {
                    false
                }
            }

        // Specific Functions

        // DeviceAddressSpace instances are created and shutdown as the Device/DeviceContext becomes
        // "available" to the server via Device.startup() and unavailable via Device.shutdown().
        override fun startup() {
            // Registered first so this device's filter is tried ahead of the manager's own
            // fragment for nodes it claims.
            registerFirst(this@DeviceAddressSpace)
            device.startup()
        }

        override fun shutdown() {
            // Unregistered before the device stops, so no new requests are routed to a device that
            // is shutting down.
            unregister(this)
            device.shutdown()
        }

        override fun getFilter(): AddressSpaceFilter = filter

        // End Specific Functions

        // Basic AddressSpace Functions

        override fun browse(
            context: ViewServices.BrowseContext,
            viewDescription: ViewDescription,
            nodeId: NodeId,
        ) {
            device.browse(context, viewDescription, nodeId)
        }

        override fun getReferences(
            context: ViewServices.BrowseContext,
            viewDescription: ViewDescription,
            nodeId: NodeId,
        ) {
            device.getReferences(context, viewDescription, nodeId)
        }

        override fun read(
            context: AttributeServices.ReadContext,
            maxAge: Double?,
            timestamps: TimestampsToReturn,
            readValueIds: List<ReadValueId>,
        ) {
            // While read-only, reads bypass the device and are answered from the node values via
            // the collated futures.
            if (isReadOnly) {
                readValueIds
                    .groupMapCollate(
                        DeviceManagerDeviceAddressSpaceReadFutureClosure,
                        DeviceManagerDeviceAddressSpaceReadFutureClosure2(context, this, maxAge, timestamps),
                    )
                    .thenAccept(DeviceManagerDeviceAddressSpaceReadClosure(context))
            } else {
                device.read(context, maxAge, timestamps, readValueIds)
            }
        }

        override fun write(context: AttributeServices.WriteContext, writeValues: List<WriteValue>) {
            if (isReadOnly) {
                // Every write gets Bad_NotWritable, one result per request in the same order, so
                // the result list lines up with writeValues.
                val results =
                    (0 until writeValues.size)
                        .map { StatusCode(StatusCodes.Bad_NotWritable) }
                        .toList()

                context.success(results)
            } else {
                device.write(context, writeValues)
            }
        }

        override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
            device.onMonitoringModeChanged(monitoredItems)
        }

        // End Basic AddressSpace Functions

        // Calculated Functions

        override fun onDataItemsCreated(dataItems: List<DataItem>) {
            // The item is recorded in the shared model before the device is told, so the device
            // can already see it through getDataItems.
            deviceSubscriptionModel.itemsCreated(device.name, dataItems)
            device.onDataItemsCreated(dataItems)
        }

        override fun onDataItemsModified(dataItems: List<DataItem>) {
            device.onDataItemsModified(dataItems)
        }

        override fun onDataItemsDeleted(dataItems: List<DataItem>) {
            deviceSubscriptionModel.itemsDeleted(device.name, dataItems)
            device.onDataItemsDeleted(dataItems)
        }

        override fun call(context: MethodServices.CallContext, requests: List<CallMethodRequest>) {
            device.call(context, requests)
        }

        // End Calculated Functions

        private val isReadOnly: Boolean
            get() =
                serverSettingsRecordListener.readOnlyWhenInactiveNode &&
                    !context.redundancyManager.isActive
    }

    // This is the "fragment" that allows a user to browse "our" address space
    internal inner class DeviceManagerAddressSpace :
        ManagedAddressSpaceFragment(server), Lifecycle {

        private val sampledDataItems: ConcurrentMap<DataItem, SampledDataItem> =
            Maps.newConcurrentMap()

        internal val supervisor: CompletableJob = SupervisorJob()
        private val coroutineScope: CoroutineScope =
            CoroutineScope(supervisor + OpcUa.DISPATCHER)
        private val addressSpaceFilter: SimpleAddressSpaceFilter =
            SimpleAddressSpaceFilter.create {
                if (it.namespaceIndex.toInt() == 1) {
                    // Nodes held by this fragment's own node manager are claimed directly; other
                    // namespace-1 nodes are claimed only if their device has subscribed items, so
                    // items left after a device stops still route here.
                    if (nodeManager.containsNode(it)) {
                        return@create true
                    } else {
                        return@create deviceSubscriptionModel.subscribedItems.containsKey(
                            parseNda(it)?.deviceName ?: ""
                        )
                    }
                } else {
                    false
                }
            }

        private inner class SampledNode(item: DataItem, scope: CoroutineScope, private val node: UaNode) :
            SampledDataItem(item, scope, OpcUaModule.getTickManager()) {

            override suspend fun sampleCurrentValue(currentTime: Long) =
                node.readAttribute(
                    AttributeContext(server),
                    item.readValueId.attributeId,
                    TimestampsToReturn.Both,
                    item.readValueId.indexRange,
                    item.readValueId.dataEncoding,
                )
        }

        // Top level "Devices" node.

        val deviceRootFolder =
            UaFolderNode(
                nodeContext,
                NodeId(server.serverNamespace.namespaceIndex, "Devices"),
                QualifiedName(server.serverNamespace.namespaceIndex, "Devices"),
                LocalizedText("Devices"),
            )

        private val lifecycleManager =
            LifecycleManager().apply {
                addStartupTask {
                    nodeManager.addNode(deviceRootFolder)

                    deviceRootFolder.addReference(
                        Reference(
                            deviceRootFolder.nodeId,
                            Identifiers.HasComponent,
                            Identifiers.ObjectsFolder.expanded(),
                            Reference.Direction.INVERSE,
                        )
                    )

                    VendorServerInfoNodes.add(nodeContext)

                    // Registered only after the root folder and its references exist, so the first
                    // browse through this fragment sees a complete tree.
                    this@DeviceManager.register(this@DeviceManagerAddressSpace)
                }

                addShutdownTask {
                    // Blocks until the coroutine cleanup closure finishes before unregistering, so
                    // no sampler is left running once the fragment is gone.
                    runBlocking(
                        block = DeviceManagerDeviceManagerAddressSpaceClosure2x1(this@DeviceManagerAddressSpace)
                    )
                    this@DeviceManager.unregister(this@DeviceManagerAddressSpace)
                }
            }

        // Lifecycle
        override fun startup() = lifecycleManager.startup()

        override fun shutdown() = lifecycleManager.shutdown()

        override fun getFilter(): AddressSpaceFilter = addressSpaceFilter

        override fun onDataItemsCreated(dataItems: List<DataItem>) {
            dataItems.forEach { item ->
                val nodeId = item.readValueId.nodeId
                val node = nodeManager.get(nodeId)
                // Only items on nodes in this fragment are sampled; items on other nodes are not
                // tracked, so modify and delete ignore them.
                if (node != null) {
                    val sampledItem = SampledNode(item, coroutineScope, node)
                    sampledItem.startup()
                    sampledDataItems[item] = sampledItem
                }
            }
        }

        override fun onDataItemsModified(dataItems: List<DataItem>) {
            dataItems.forEach { item ->
                val sampledItem = sampledDataItems[item]
                if (sampledItem != null) {
                    sampledItem.modifyRate(item.samplingInterval)
                }
            }
        }

        override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
            monitoredItems.forEach { item ->
                val sampledDataItem = sampledDataItems[item] ?: return@forEach

                sampledDataItem.samplingEnabled = item.isSamplingEnabled
            }
        }

        /**
         * Deleted items are removed from the subscription model per device, so devices that have
         * stopped no longer keep stale items.
         */
        override fun onDataItemsDeleted(dataItems: List<DataItem>) {
            // group items by device and notify the device
            val deviceItems: ListMultimap<String, DataItem> = ArrayListMultimap.create()

            dataItems.forEach { item ->
                val nodeId = item.readValueId.nodeId
                val nodeDetails = parseNda(nodeId)
                if (nodeDetails != null) {
                    deviceItems.put(nodeDetails.deviceName, item)
                }
                // remove all items from the sampled items map
                val sampledDataItem = sampledDataItems.remove(item)
                sampledDataItem?.shutdown()
            }

            deviceItems.keySet().forEach { deviceName ->
                deviceSubscriptionModel.itemsDeleted(deviceName, deviceItems[deviceName])
            }
        }
    }

    /**
     * Tracks the data items subscribed for each device, shared between the address space and the
     * devices.
     */
    internal class DeviceSubscriptionModelImpl : DeviceSubscriptionModel {
        val subscribedItems: ListMultimap<String, DataItem> =
            ArrayListMultimap.create<String, DataItem>().let(Multimaps::synchronizedListMultimap)

        override fun getDataItems(deviceName: String): ImmutableList<DataItem> =
            synchronized(subscribedItems) { ImmutableList.copyOf(subscribedItems[deviceName]) }

        fun itemsCreated(deviceName: String, items: List<DataItem>) =
            subscribedItems.putAll(deviceName, items)

        fun itemsDeleted(deviceName: String, items: List<DataItem>) {
            // Removes one matching entry per item, so an item added twice needs two deletions.
            items.forEach { item -> subscribedItems.remove(deviceName, item) }
        }
    }

    internal data class DeviceProps(
        val name: String,
        val description: String?,
        val enabled: Boolean,
    )

    internal inner class DeviceStatusTagManager :
        AbstractGWSubStatusTagManager<GatewayContext>(), Runnable {

        private val allDeviceRecordsById = mutableMapOf<Long, DeviceProps>()
        private val base = "Devices/"
        private val name = "Name"
        private val description = "Description"
        private val enabled = "Enabled"
        private val status = "Status"

        override fun setupTags() {
            // no static tags, will be done based on device record.
        }

        override fun run() {
            refresh()
        }

        override fun refresh() {
            // Locks the manager, the same lock that guards addDevice and removeDevice, so the map
            // is not changed while tags are refreshed.
            synchronized(this@DeviceManager) {
                for (props in allDeviceRecordsById.values) {
                    updateTags(props)
                }
            }
        }

        private fun updateTags(props: DeviceProps) {
            val device = getDevice(props.name)
            val path = "$base${props.name}/"

            `val`(path + name, props.name)
            `val`(path + description, props.description)
            `val`(path + enabled, props.enabled)

            `val`(
                path + status,
                device?.status ?: "Disabled",
            )
        }

        fun addDevice(record: DeviceSettingsRecord) {
            synchronized(this@DeviceManager) {
                val path = "$base${record.name}/"
                cfg(path + name, DataType.String)
                cfg(path + description, DataType.String)
                cfg(path + enabled, DataType.Boolean)
                cfg(path + status, DataType.String)
                allDeviceRecordsById[record.id] =
                    DeviceProps(record.name, record.description ?: "", record.enabled)
            }
        }

        fun removeDevice(deviceId: Long) {
            synchronized(this@DeviceManager) {
                allDeviceRecordsById[deviceId]?.name?.let { deviceName ->
                    mgr().removeTag("$base$deviceName")
                    allDeviceRecordsById -= deviceId
                }
            }
        }

        fun updateDevice(record: DeviceSettingsRecord) {
            synchronized(this@DeviceManager) {
                // Only devices already known are updated; an unknown id is ignored here.
                allDeviceRecordsById.computeIfPresent(
                    record.id,
                    DeviceManagerDeviceStatusTagManagerUpdateDeviceClosure1x1(record),
                )
            }
        }
    }

    companion object {
        /**
         * Matches any character outside letters, digits, underscore and hyphen.
         */
        internal val invalidCharactersRegex = Regex("[^A-Za-z0-9_-]")

        internal fun getDeviceFolderPath(id: Long, driverName: String): Path =
            try {
                OpcUaModule.getDevicesDir().toPath().resolve(driverName)
            } catch (ex: InvalidPathException) {
                OpcUaModule.getDevicesDir().toPath().resolve(
                    "${driverName.trim().replace(invalidCharactersRegex, "_")}_$id"
                )
            }
    }
}
