/*
 * Manages the devices hosted in an OPC UA server. Stored device settings records, either already
 * present when a device type registers or reported later by a record listener, are turned into
 * Device instances by their DeviceType. Each device is wrapped in a DeviceAddressSpace fragment,
 * which is registered in this composite and forwards requests to the device. Maps from record id
 * and device name to running devices share this object's monitor as their lock, and an atomic
 * counter holds the number of started devices below OpcUaModule.deviceLimit. Per-device status
 * tags are kept in step and refreshed every second once startup has run.
 */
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
import com.garvozo.ignition.gateway.opcua.server.api.OpcUaExecutor
import com.garvozo.ignition.gateway.opcua.util.SampledDataItem
import com.garvozo.ignition.gateway.opcua.util.groupMapCollate
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager
import com.garvozo.ignition.gateway.web.models.KeyValue
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.LifecycleManager
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.api.AddressSpace
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceFragment
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpaceFragment
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.api.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.sdk.server.api.services.MethodServices
import org.eclipse.milo.opcua.sdk.server.api.services.ViewServices
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import fenmevik.dataset.SQuery

/**
 * Requests reach a device through the fragment registered for it here. The "Devices" root folder
 * and item sampling are served by a separate fragment, DeviceManagerAddressSpace.
 */
class DeviceManager(
    server: OpcUaServer
) : AddressSpaceComposite(server), Lifecycle {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    private val context = OpcUaModule.context

    /**
     * Owns the "Devices" root folder that every DeviceContext reports as rootNodeId, and samples
     * values for items on nodes held in its own node manager.
     */
    private val addressSpace: DeviceManagerAddressSpace = DeviceManagerAddressSpace()

    /**
     * Keyed by DeviceType.typeId. A settings record whose type is missing here produces no device.
     */
    private val deviceTypes = Maps.newConcurrentMap<String, DeviceType>()
    /**
     * Counts devices that took a slot under the limit. It goes up before creation and down on
     * rejection, on a failed create or start, and on removal.
     */
    private val deviceCount = AtomicInteger()

    /**
     * Maps a settings record id to a device name, so deletes arriving by record id can find the
     * running device. It is not a concurrent map, so every access here holds the DeviceManager
     * monitor.
     */
    private val devicesById: BiMap<Long, String> = HashBiMap.create()
    /**
     * Holds only devices that started successfully. Devices that are disabled, over the limit or
     * failed never appear here.
     */
    private val devicesByName = Maps.newConcurrentMap<String, DeviceAddressSpace>()

    /**
     * Shared by every DeviceContext and both fragment types, so devices can see which DataItems
     * clients have subscribed on their nodes.
     */
    internal val deviceSubscriptionModel = DeviceSubscriptionModelImpl()

    private val deviceSettingsRecordListener = DeviceSettingsRecordListener()
    private val serverSettingsRecordListener = ServerSettingsRecordListener()

    /**
     * Runs as a periodic task once startup has registered it, publishing name, description,
     * enabled and status tags for every known settings record.
     */
    private val deviceSystemTags = DeviceStatusTagManager()
    private val lifecycleManager: LifecycleManager = LifecycleManager()

    /**
     * Startup order: status tags first, then the root fragment, then the record listeners, then
     * the 1000 ms tag refresh. Shutdown reverses the same four steps.
     */
    init {
        lifecycleManager.addLifecycle(object : Lifecycle {
            override fun startup() {
                deviceSystemTags.start(context.tagManager.systemTags)
                addressSpace.startup()
                DeviceSettingsRecord.META.addRecordListener(deviceSettingsRecordListener)
                OpcUaServerSettingsRecord.META.addRecordListener(serverSettingsRecordListener)
                context.executionManager
                    .register(
                        "DeviceManagerNamespace",
                        "SystemTagsRefresh", deviceSystemTags, 1000, TimeUnit.MILLISECONDS
                    )
            }

            override fun shutdown() {
                deviceSystemTags.shutdown()
                addressSpace.shutdown()
                DeviceSettingsRecord.META.removeRecordListener(deviceSettingsRecordListener)
                OpcUaServerSettingsRecord.META.removeRecordListener(serverSettingsRecordListener)
                context.executionManager
                    .unRegister("DeviceManagerNamespace", "SystemTagsRefresh")
            }
        })
    }

    /**
     * Delegates to the LifecycleManager so the single lifecycle added in init runs as one unit.
     */
    override fun startup() = lifecycleManager.startup()

    override fun shutdown() = lifecycleManager.shutdown()

    /**
     * Looks up by the device name, not the record id. The result is null for any device that is
     * not currently running.
     */
    fun getDevice(name: String): Device? = synchronized(this) { devicesByName[name]?.device }

    /**
     * Copies under the lock, so callers get a snapshot that later registrations or removals do not
     * change.
     */
    fun getDevices(): List<Device> =
        synchronized(this) { devicesByName.values.map(DeviceAddressSpace::device).toList() }

    /**
     * Must run before records of this type can yield devices. Records are only resolved to a
     * DeviceType when a device is created.
     */
    fun registerDeviceType(deviceType: DeviceType) = synchronized(this) {
        val settingsRecordType = deviceType.settingsRecordType
        if (settingsRecordType != null) {
            // Brings the persistent schema of the type's own settings records up to date before
            // any of them are queried or used.
            context.schemaUpdater.updatePersistentRecords(settingsRecordType)
        }

        deviceTypes[deviceType.typeId] = deviceType

        // Restarts each stored record of this type. The delete comes first, so registering the
        // same type twice stops the old instance and releases its slot before a new one is
        // created. Both calls take the monitor again, which is reentrant.
        context.persistenceInterface
            .query(SQuery(DeviceSettingsRecord.META).eq(DeviceSettingsRecord.TYPE, deviceType.typeId))
            .forEach {
                deleteAndShutdownDevice(it.id)
                createAndStartupDevice(it)
            }
    }

    /**
     * Devices are removed from the maps here, but their shutdown is handed to OpcUaExecutor so it
     * runs off the caller's thread and outside this lock. deviceCount is decremented here once for
     * each removed device.
     */
    fun unregisterDeviceType(deviceType: DeviceType) = synchronized(this) {
        deviceTypes.remove(deviceType.typeId)

        // component2() is the entry's DeviceAddressSpace. The matching keys are copied into a list
        // before either map is changed.
        val deviceNames = devicesByName
            .filter { it.component2().device.typeId == deviceType.typeId }
            .keys.toList()

        deviceNames.forEach {
            // Removes by name through the inverse view, so the id map stays consistent with
            // devicesByName.
            devicesById.inverse().remove(it)
            val deviceAddressSpace = devicesByName.remove(it)
            if (deviceAddressSpace != null) deviceCount.decrementAndGet()
            val device = deviceAddressSpace?.device
            OpcUaExecutor.execute(ShutdownDeviceTask(device))
        }
    }


    /**
     * Returns null when no DeviceType is registered for settings.type. The caller then gives back
     * the slot it reserved.
     */
    private fun createDevice(settings: DeviceSettingsRecord): DeviceAddressSpace? = synchronized(this) {
        deviceTypes[settings.type]?.let {
            val deviceContext: DeviceContext = newDeviceContext(settings)
            DeviceAddressSpace(it.createDevice(deviceContext, settings))
        }
    }

    /**
     * A disabled record still gets status tags, so its status reads "Disabled". A record rejected
     * by the limit returns early and gets no tags at all.
     */
    internal fun createAndStartupDevice(settings: DeviceSettingsRecord) {
        logger.debug("Creating Device name=${settings.name} type=${settings.type}")
        if (settings.enabled) {
            val deviceLimit = OpcUaModule.deviceLimit
            // Reserve-then-check keeps the limit under concurrent calls. For example, with a limit
            // of 5 and 5 running devices, the count goes to 6, which is greater than 5, so it
            // drops back to 5 and the device is skipped.
            if (deviceCount.incrementAndGet() > deviceLimit) {
                deviceCount.decrementAndGet()
                logger.debug(
                    "Device limit ($deviceLimit) reached! Will not start Device name=${settings.name} type=${settings.type}"
                )
                return
            }
            // The device is started before it is published in the maps, so getDevice never returns
            // a device that has not been started.
            createDevice(settings)?.let { deviceAddressSpace ->
                val device = deviceAddressSpace.device
                val deviceName = device.name
                try {
                    logger.debug("Starting Device name=${settings.name} type=${settings.type}")
                    deviceAddressSpace.startup()
                    synchronized(this) {
                        devicesByName[deviceName] = deviceAddressSpace
                        devicesById[settings.id] = deviceName
                    }
                } catch (t: Throwable) {
                    logger.error("Device '$deviceName' failed to start", t)
                    deviceCount.decrementAndGet()
                    // startup registered the address space first; unregister it and stop the device.
                    try {
                        deviceAddressSpace.shutdown()
                    } catch (t2: Throwable) {
                        logger.error("Device '$deviceName' failed to shut down", t2)
                    }
                }
                // Makes the let result non-null. Without it, the result of the map put (the
                // previous name, often null) would trigger the elvis branch and release a slot a
                // second time.
                Unit
            } ?: deviceCount.decrementAndGet()
        }

        deviceSystemTags.addDevice(settings)
    }

    /**
     * The lookup and the map removal hold the lock, but the device shutdown runs outside it.
     */
    internal fun deleteAndShutdownDevice(id: Long) = run {
        logger.debug("Deleting Device id=$id")

        synchronized(this) {
            // Resolves record id to name to address space. The result is null for records that
            // never produced a running device, in which case the counter is left unchanged.
            devicesById[id]?.let { devicesByName[it] }
        }?.let {
            try {
                val device = it.device
                logger.debug("Stopping Device name=${device.name} type=${device.typeId}")
                it.shutdown()

                synchronized(this) {
                    devicesByName.remove(device.name)
                    devicesById.remove(id)
                }
            }
            finally {
                // The slot is released whether or not shutdown throws.
                deviceCount.decrementAndGet()
            }
        }

        // Runs even when no device was running, so tags made for disabled records are cleared too.
        deviceSystemTags.removeDevice(id)
    }

    /**
     * Each callback runs its handler inside runBlocking, so the persistence callback thread waits
     * until the handler finishes.
     */
    internal inner class DeviceSettingsRecordListener : IRecordListener<DeviceSettingsRecord> {
        override fun recordAdded(settings: DeviceSettingsRecord) {
            runBlocking(block = DeviceManagerDeviceSettingsRecordListenerRecordAddedClosure(this, settings))
        }

        override fun recordDeleted(key: KeyValue) {
            runBlocking(block = DeviceManagerDeviceSettingsRecordListenerRecordDeletedClosure(this, key))
        }

        override fun recordUpdated(settings: DeviceSettingsRecord) {
            runBlocking(block = DeviceManagerDeviceSettingsRecordListenerRecordUpdatedClosure(this, settings))
        }
    }

    /**
     * Only updates are handled. The flag starts from the stored server settings record with id 0,
     * or false when that record is absent.
     */
    private inner class ServerSettingsRecordListener : RecordListenerAdapter<OpcUaServerSettingsRecord>() {
        /**
         * Written by the listener callback and read by request threads through isReadOnly.
         */
        @Volatile
        var readOnlyWhenInactiveNode: Boolean

        init {
            val settings = context.persistenceInterface.queryOne(
                SQuery(OpcUaServerSettingsRecord.META).eq(OpcUaServerSettingsRecord.ID, 0L)
            )
            readOnlyWhenInactiveNode = settings?.readOnlyWhenInactiveNode ?: false
            logger.debug("readOnlyWhenInactive=$readOnlyWhenInactiveNode")
        }

        override fun recordUpdated(record: OpcUaServerSettingsRecord) {
            readOnlyWhenInactiveNode = record.readOnlyWhenInactiveNode
            logger.info("readOnlyWhenInactive=$readOnlyWhenInactiveNode")
        }
    }

    /**
     * Every property is a getter, so values are read again on each access. The server namespace,
     * root node and subscription model are shared by all devices.
     */
    private fun newDeviceContext(settings: DeviceSettingsRecord): DeviceContext {
        return object : DeviceContext {
            override val gatewayContext: GatewayContext get() = OpcUaModule.context
            override val name: String get() = settings.name
            override val namespaceIndex: UShort get() = this@DeviceManager.server.serverNamespace.namespaceIndex
            override val namespaceUri: String get() = this@DeviceManager.server.serverNamespace.namespaceUri
            override val rootNodeId: NodeId get() = this@DeviceManager.addressSpace.deviceRootFolder.nodeId
            override val server: OpcUaServer get() = this@DeviceManager.server
            override val subscriptionModel: DeviceSubscriptionModelImpl get() = this@DeviceManager.deviceSubscriptionModel
            /**
             * Resolving the raw name is tried first. If the name is not a valid path, it is
             * trimmed, each character outside letters, digits, '_' and '-' becomes '_', and the
             * record id is appended to keep folders distinct. For example, "Pump:1" with id 7
             * becomes "Pump_1_7".
             */
            override val deviceFolderPath: Path
                get() {
                    val deviceName = this.name
                    return try {
                        OpcUaModule.devicesDir.toPath().resolve(deviceName)
                    } catch (ex: InvalidPathException) {
                        var escapedName = deviceName.trim()
                        escapedName = escapedName.replace(invalidCharactersRegex, "_")
                        OpcUaModule.devicesDir.toPath().resolve(escapedName + "_" + settings.id)
                    }
                }
        }
    }


    /**
     * Each device gets one fragment. The filter decides which nodes are routed here, and every
     * service call is passed on to the device unless the read-only rule applies.
     */
    internal inner class DeviceAddressSpace(
        val device: Device
    ) : AddressSpace,
        AddressSpaceFragment,
        Lifecycle {

        override val filter: AddressSpaceFilter =
            SimpleAddressSpaceFilter.create(DeviceNodeFilter(this))

        override fun startup() {
            // registerFirst puts this fragment ahead of those already registered, so its filter is
            // consulted before theirs.
            this@DeviceManager.registerFirst(this)
            device.startup()
        }

        override fun shutdown() {
            this@DeviceManager.unregister(this)
            device.shutdown()
        }

        /**
         * In read-only mode the request ids are grouped by attribute id, each group is handled by
         * the closure, and the collated results are handed to the context when the combined future
         * completes.
         */
        override fun read(
            context: AttributeServices.ReadContext,
            maxAge: Double?,
            timestamps: TimestampsToReturn,
            readValueIds: List<ReadValueId>
        ) {
            if (isReadOnly) {
                val future =
                    readValueIds.groupMapCollate(
                        AttributeIdGroupKey, DeviceManagerDeviceAddressSpaceReadFutureClosure2(
                            this,
                            context,
                            maxAge,
                            timestamps
                        )
                    )
                future.thenAccept(DeviceManagerDeviceAddressSpaceReadClosure(context))
            } else {
                device.read(context, maxAge, timestamps, readValueIds)
            }
        }

        override fun write(context: AttributeServices.WriteContext, writeValues: List<WriteValue>) {
            if (isReadOnly) {
                // Produces exactly one Bad_NotWritable per write value, in request order, as the
                // service expects one result per item.
                val results: MutableList<StatusCode?> = ArrayList(writeValues.size)
                for (i in writeValues) results.add(StatusCode(StatusCodes.Bad_NotWritable))
                context.success(results)
            } else {
                device.write(context, writeValues)
            }
        }

        /**
         * The subscription model is updated before the device is told, so a device that asks
         * getDataItems during this callback already sees the new items.
         */
        override fun onDataItemsCreated(dataItems: List<DataItem>) {
            deviceSubscriptionModel.itemsCreated(device.name, dataItems)
            device.onDataItemsCreated(dataItems)
        }

        /**
         * Items are dropped from the subscription model before the device is notified, mirroring
         * creation.
         */
        override fun onDataItemsDeleted(dataItems: List<DataItem>) {
            deviceSubscriptionModel.itemsDeleted(device.name, dataItems)
            device.onDataItemsDeleted(dataItems)
        }

        override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem?>) {
            device.onMonitoringModeChanged(monitoredItems)
        }

        override fun call(context: MethodServices.CallContext, requests: List<CallMethodRequest>) {
            device.call(context, requests)
        }

        override fun browse(context: ViewServices.BrowseContext?, viewDescription: ViewDescription?, nodeId: NodeId?) {
            device.browse(context, viewDescription, nodeId)
        }

        override fun getReferences(
            context: ViewServices.BrowseContext?, viewDescription: ViewDescription?,
            nodeId: NodeId?
        ) {
            device.getReferences(context, viewDescription, nodeId)
        }

        override fun onDataItemsModified(dataItems: List<DataItem>) {
            device.onDataItemsModified(dataItems)
        }

        // Reads are served from the node and writes rejected while this gateway is not the active redundant node
        private val isReadOnly: Boolean
            get() = serverSettingsRecordListener.readOnlyWhenInactiveNode &&
                    !context.redundancyManager.isActive
    }


    /**
     * Snapshot of a settings record's tag-relevant fields, kept so refreshes do not need to query
     * persistence.
     */
    private data class DeviceProps(
        val name: String, val description: String?, val enabled: Boolean
    )

    /**
     * All state is guarded by the DeviceManager monitor, the same lock used for the device maps.
     * getDevice inside refresh simply re-enters it.
     */
    private inner class DeviceStatusTagManager : AbstractGWSubStatusTagManager() {
        /**
         * Keyed by settings record id. It holds every record passed to addDevice, whether or not
         * its device runs.
         */
        private val allDeviceRecordsById: MutableMap<Long, DeviceProps> = mutableMapOf()
        private val base = "Devices/"
        private val name = "Name"
        private val description = "Description"
        private val enabled = "Enabled"
        private val status = "Status"
        override fun setupTags() {}
        /**
         * Invoked every 1000 ms by the execution manager registration made at startup.
         */
        override fun run() {
            refresh()
        }

        fun refresh() {
            synchronized(this@DeviceManager) {
                for (props in allDeviceRecordsById.values) {
                    updateDevice(props)
                }
            }
        }

        /**
         * Status comes from the running device found by name. Without one, the device was
         * disabled, limited, untyped or failed to start, and the status reads "Disabled".
         */
        private fun updateDevice(props: DeviceProps) {
            val device = this@DeviceManager.getDevice(props.name)
            val path = base + props.name + "/"
            `val`(path + name, props.name)
            `val`(path + description, props.description)
            `val`(path + enabled, props.enabled)
            `val`(path + status, device?.status ?: "Disabled")
        }

        /**
         * Configures the four tags under "Devices/<name>/" and remembers the record for later
         * refreshes. A second call for the same id replaces the stored props.
         */
        fun addDevice(record: DeviceSettingsRecord) {
            synchronized(this@DeviceManager) {
                val path = base + record.name + "/"
                cfg(path + name, DataType.String)
                cfg(path + description, DataType.String)
                cfg(path + enabled, DataType.Boolean)
                cfg(path + status, DataType.String)
                val l = record.id
                val name = record.name
                // A null description is stored as an empty string.
                val description = record.description ?: ""
                allDeviceRecordsById[l] = DeviceProps(name, description, record.enabled)
            }
        }

        /**
         * Does nothing for ids never added. Otherwise it removes the whole "Devices/<name>" path
         * and forgets the record.
         */
        fun removeDevice(deviceId: Long) {
            synchronized(this@DeviceManager) {
                val props = allDeviceRecordsById[deviceId]
                val deviceName = props?.name
                if (deviceName != null) {
                    mgr().removeTag(base + deviceName)
                    allDeviceRecordsById.remove(deviceId)
                }
            }
        }
    }

    /**
     * Serves the "Devices" root folder through its own node manager. It also samples client data
     * items on those nodes and tracks which items belong to which device name.
     */
    internal inner class DeviceManagerAddressSpace : ManagedAddressSpaceFragment(this@DeviceManager.server), Lifecycle {

        /**
         * Keyed by the server's DataItem. Modify, delete and monitoring-mode events find their
         * sampler through it.
         */
        private val sampledDataItems = Maps.newConcurrentMap<DataItem, SampledDataItem>()

        /**
         * A SupervisorJob keeps one failed sampling coroutine from cancelling the others in this
         * scope.
         */
        internal val supervisor = SupervisorJob()
        private val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)

        private val addressSpaceFilter: SimpleAddressSpaceFilter =
            SimpleAddressSpaceFilter.create(DeviceManagerNodeFilter(this))

        override val filter: AddressSpaceFilter
            get() = addressSpaceFilter

        val deviceRootFolder: UaFolderNode

        private val lifecycleManager = LifecycleManager()

        /**
         * The folder's NodeId and browse name are both "Devices" in the server namespace. Startup
         * and shutdown work is registered as tasks on a private LifecycleManager.
         */
        init {
            deviceRootFolder = UaFolderNode(
                nodeContext,
                NodeId(server.serverNamespace.namespaceIndex, "Devices"),
                QualifiedName(server.serverNamespace.namespaceIndex, "Devices"),
                LocalizedText("Devices")
            )

            lifecycleManager.addStartupTask(DeviceManagerDeviceManagerAddressSpaceClosure(this))
            lifecycleManager.addShutdownTask(DeviceManagerAddressSpaceShutdownTask(this))
        }

        override fun startup() = lifecycleManager.startup()

        override fun shutdown() = lifecycleManager.shutdown()

        override fun onDataItemsCreated(dataItems: List<DataItem>) {
            dataItems.forEach { item ->
                val node = nodeManager[item.readValueId.nodeId]
                // Items whose node is not in this fragment's node manager are ignored, and no
                // sampler is created for them.
                if (node != null) {
                    val sampledNode = SampledNode(item, coroutineScope, node)
                    sampledNode.startup()
                    sampledDataItems[item] = sampledNode
                }
            }
        }

        /**
         * Only the sampling rate is forwarded, and only for items that already have a sampler.
         */
        override fun onDataItemsModified(dataItems: List<DataItem>) {
            dataItems.forEach { newItem ->
                sampledDataItems[newItem]?.modifyRate(newItem.samplingInterval)
            }
        }

        /**
         * Deleted items are grouped by the device name parsed from their node id. Each device's
         * entries are removed from the subscription model in one call per device, and every
         * sampler found is stopped.
         */
        override fun onDataItemsDeleted(dataItems: List<DataItem>) {
            val deviceItems = ArrayListMultimap.create<String, DataItem>()
            dataItems.forEach { item ->
                val address = parseNda(item.readValueId.nodeId)
                if (address != null) {
                    deviceItems.put(address.deviceName, item)
                }

                val node = sampledDataItems.remove(item)
                node?.shutdown()
            }

            deviceItems.keySet().forEach { k ->
                deviceSubscriptionModel.itemsDeleted(k, deviceItems[k])
            }
        }

        /**
         * The monitored item itself is the lookup key, so only items that also have a sampler are
         * toggled.
         */
        override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
            monitoredItems.forEach {
                sampledDataItems[it]?.samplingEnabled = it.isSamplingEnabled
            }
        }

        private inner class SampledNode(
            item: DataItem,
            scope: CoroutineScope,
            private val node: UaNode
        ) : SampledDataItem(item, scope, OpcUaModule.tickManager) {
            /**
             * Reads the attribute straight from the node, using the item's attribute id, index
             * range and encoding, with both timestamps set.
             */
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
     * Holds the per-device-name lists of subscribed DataItems. A name with no items yields an
     * empty list.
     */
    @Suppress("UnstableApiUsage")
    internal class DeviceSubscriptionModelImpl : DeviceSubscriptionModel {
        /**
         * Single operations are synchronized by Guava. Anything that iterates a view must hold the
         * multimap's own lock.
         */
        val subscribedItems: ListMultimap<String, DataItem> =
            Multimaps.synchronizedListMultimap(ArrayListMultimap.create())

        /**
         * Copies while holding the multimap lock, because get returns a live view that copyOf
         * iterates.
         */
        override fun getDataItems(deviceName: String): ImmutableList<DataItem> {
            synchronized(subscribedItems) {
                return ImmutableList.copyOf(subscribedItems.get(deviceName))
            }
        }

        /**
         * The list multimap keeps duplicates, so adding the same item twice stores two entries.
         */
        fun itemsCreated(deviceName: String, items: List<DataItem>) {
            subscribedItems.putAll(deviceName, items)
        }

        /**
         * Each call removes one matching entry per item. Items not stored are ignored.
         */
        fun itemsDeleted(deviceName: String, items: List<DataItem>) {
            items.forEach {
                subscribedItems.remove(deviceName, it)
            }
        }
    }

    companion object {
        /**
         * Matches any single character that is not an ASCII letter, digit, underscore or hyphen.
         */
        internal val invalidCharactersRegex = "[^A-Za-z0-9_-]".toRegex()
    }

}
