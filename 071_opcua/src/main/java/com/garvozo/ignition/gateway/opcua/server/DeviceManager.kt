/*
 * Runs OPC UA devices built from gateway device resources and joins their address spaces into the
 * server. A resource handler receives add, update and remove events: each resource is recorded,
 * given status tags and, if enabled and under the device limit, handed to its extension point,
 * whose Device is wrapped in a DeviceAddressSpace that registers itself with this composite and
 * then starts the device. A separate fragment serves the top "Devices" folder under Objects and
 * samples its own nodes, while a shared model tracks subscribed data items per device. The stored
 * resources and the status tag map are guarded by the DeviceManager monitor, and running devices
 * sit in a concurrent map. Startup brings up tags, the folder fragment, the handler and then a
 * periodic tag refresh; shutdown stops the refresh and the handler, shuts every running device
 * down, then stops tags and the fragment.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.codahale.metrics.health.HealthCheck
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.ImmutableList
import com.google.common.collect.ListMultimap
import com.google.common.collect.Maps
import com.google.common.collect.Multimaps
import com.garvozo.ignition.common.sqltags.model.types.DataType
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPointCollection
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.config.ModifiedResource
import com.garvozo.ignition.gateway.config.NamedResourceHandler
import com.garvozo.ignition.gateway.config.ResourceTypeMeta
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPointManager
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSubscriptionModel
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import com.garvozo.ignition.gateway.opcua.util.SampledDataItem
import com.garvozo.ignition.gateway.opcua.util.groupMapCollate
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.Optional
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AccessContext
import org.eclipse.milo.opcua.sdk.server.AddressSpace
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFragment
import org.eclipse.milo.opcua.sdk.server.AttributeReader
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.LifecycleManager
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpaceFragment
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.Session
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaServerNode
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest
import org.eclipse.milo.opcua.stack.core.types.structured.CallMethodResult
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.types.structured.RolePermissionType
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Runs the devices configured as device resources: each resource is handed to the
 * [DeviceExtensionPoint] its type names, and the device it creates is served as part of the
 * server namespace under the "Devices" folder.
 */
class DeviceManager(server: OpcUaServer) : AddressSpaceComposite(server), Lifecycle, DeviceExtensionPointManager {
    internal val logger: Logger = LoggerFactory.getLogger(javaClass)

    private val context: GatewayContext = OpcUaModule.context

    /**
     * Only delegates to the inherited accessor, made public so the server can be reached from
     * outside the composite.
     */
    public override fun getServer(): OpcUaServer = super.getServer()

    /**
     * Created with the manager but added to the composite only by its own startup task.
     */
    internal val addressSpace: DeviceManagerAddressSpace = DeviceManagerAddressSpace()

    // approximate count, some devices may not start for one reason or another
    private val deviceCount: AtomicInteger = AtomicInteger(0)

    /** Every device resource, running or not, by name. Guarded by 'this'. */
    private val resourcesByName: MutableMap<String, DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>> =
        mutableMapOf()

    /** The running devices by name. */
    private val devicesByName: ConcurrentMap<String, DeviceAddressSpace> = Maps.newConcurrentMap()

    /**
     * Filled by each DeviceAddressSpace when data items are created, and emptied by both delete
     * paths, the device fragment's and the Devices folder fragment's.
     */
    val deviceSubscriptionModel: DeviceSubscriptionModelImpl = DeviceSubscriptionModelImpl()

    internal val deviceSystemTags: DeviceStatusTagManager = DeviceStatusTagManager()

    /**
     * The device types of every running module (this one included), read again on each call, so
     * types of a module started later are found as well.
     */
    private val extensionPointCollection = object : ExtensionPointCollection<DeviceExtensionPoint<*>> {
        // Modules come first in the concatenation, so when a module and this one both offer a
        // typeId, distinctBy keeps the module's entry; the result is sorted by typeId so it has a
        // fixed order.
        override fun getTypes(): List<DeviceExtensionPoint<*>> =
            (context.moduleManager.getExtensionPoints(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE) + OpcUaModule.getExtensionPoints())
                .filterIsInstance<DeviceExtensionPoint<*>>()
                .distinctBy { it.typeId() }
                .sortedBy { it.typeId() }

        // Rebuilds the whole list on each lookup, so an unknown or unloaded type gives an empty
        // Optional rather than a stale entry.
        override fun getType(typeId: String): Optional<DeviceExtensionPoint<*>> =
            Optional.ofNullable(getTypes().find { it.typeId() == typeId })

        override fun hasType(typeId: String): Boolean = getType(typeId).isPresent
    }

    /**
     * Describes device resources to the configuration manager; the status health check gets the
     * key format with %s in place of the name, matching the keys createAndStartupDevice registers,
     * and the validator rejects a blank type.
     */
    private val resourceTypeMeta: ResourceTypeMeta<ExtensionPointConfig<DeviceProfileConfig, *>> =
        ResourceTypeMeta.newExtensionPointBuilder(DeviceProfileConfig::class.java)
            .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
            .extensionPointCollection(extensionPointCollection)
            .categoryName("OPC UA Devices")
            .buildRouteDelegate { routes -> routes
                .profileSchema(DeviceProfileConfig::class.java)
                .openApiGroupName("OPC UA")
                .openApiTagName("device")
            }
            .buildStatusDelegate { status -> status.instanceHealthCheck("status", healthCheckKey("%s")) }
            .buildProfileValidator { profile, validator ->
                validator.requireNotBlank("type", profile.type())
            }
            .build()

    /**
     * Must stay below resourceTypeMeta: Kotlin initializes properties in declaration order, and
     * the handler's superclass constructor takes that meta.
     */
    val deviceConfigResourceHandler: NamedResourceHandler<ExtensionPointConfig<DeviceProfileConfig, *>> =
        DeviceConfigResourceHandler()

    init {
        // Runs after resourceTypeMeta is built, since init blocks and property initializers run in
        // textual order.
        context.configurationManager.resourceTypeMetaRegistry.register(resourceTypeMeta)
    }

    private val lifecycleManager: LifecycleManager =
        LifecycleManager().apply {
            addLifecycle(
                object : Lifecycle {
                    override fun startup() {
                        // Status tags and the Devices folder start before the resource handler,
                        // which starts devices and adds their tags as soon as it sees resources.
                        deviceSystemTags.start(context.tagManager.systemTags)
                        addressSpace.startup()
                        deviceConfigResourceHandler.startup()

                        // Calls the tag manager's refresh every 1000 ms under this owner and name;
                        // shutdown unregisters it by the same two strings.
                        context.executionManager.register(
                            "DeviceManagerNamespace",
                            "SystemTagsRefresh",
                            deviceSystemTags,
                            1000,
                            TimeUnit.MILLISECONDS,
                        )
                    }

                    override fun shutdown() {
                        // The refresh is stopped first so it does not read devices while they are
                        // being torn down.
                        context.executionManager.unRegister(
                            "DeviceManagerNamespace",
                            "SystemTagsRefresh",
                        )

                        // Stops resource events before the remaining devices are shut down.
                        deviceConfigResourceHandler.shutdown()
                        // Keys are copied because deleteAndShutdownDevice removes entries from the
                        // map being walked.
                        devicesByName.keys.toList().forEach { deleteAndShutdownDevice(it) }
                        deviceSystemTags.shutdown()
                        addressSpace.shutdown()
                    }
                }
            )
        }

    override fun startup() = lifecycleManager.startup()

    override fun shutdown() = lifecycleManager.shutdown()

    override fun getExtensionPointCollection(): ExtensionPointCollection<DeviceExtensionPoint<*>> =
        extensionPointCollection

    /**
     * Null whenever no device is running under the name, even if its resource is stored (disabled,
     * over the limit or failed to start).
     */
    fun getDevice(name: String): Device? = devicesByName[name]?.device

    /**
     * A snapshot list; later starts or stops do not change it.
     */
    fun getDevices(): List<Device> = devicesByName.values.map(DeviceAddressSpace::device).toList()

    /** The stored resource of the named device, whether or not it is running. */
    fun getDeviceResource(name: String): DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>? =
        synchronized(this) { resourcesByName[name] }

    /**
     * Copied under the lock so callers can iterate without holding it.
     */
    fun getDeviceResources(): Map<String, DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>> =
        synchronized(this) { HashMap(resourcesByName) }

    /**
     * Goes straight to startup; unlike the handler path it neither stores the resource in
     * resourcesByName nor adds status tags.
     */
    fun createAndStartDevice(resource: DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>) =
        createAndStartupDevice(resource)

    fun removeAndStopDevice(resource: DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>) {
        // Stops only the running device; the stored resource and its status tags stay.
        deleteAndShutdownDevice(resource.name())
    }

    /** Sampling metrics of a running device, as its extension point reports them. */
    fun getSamplingMetrics(name: String): SamplingMetrics? {
        val device = getDevice(name) ?: return null
        // Needs both a running device and its stored resource to find the extension point by type.
        val type = getDeviceResource(name)?.config()?.type() ?: return null

        // Null when the type is no longer available or its extension point reports no metrics.
        return extensionPointCollection.getType(type)
            .flatMap { it.getSamplingMetrics(device, name) }
            .orElse(null)
    }

    fun restartDevice(name: String) {
        // Throws only when no resource is stored; a stored device that is not running is simply
        // started.
        val resource = getDeviceResource(name) ?: throw Exception("Device '$name' doesn't exist.")

        logger.debug("Restarting Device name=$name type=${resource.config().type()}")

        // A no-op returning false if the device is not running; the start that follows applies the
        // enabled check and device limit again.
        deleteAndShutdownDevice(name)
        createAndStartupDevice(resource)
    }

    private fun createDevice(resource: DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>): DeviceAddressSpace? {
        val config = resource.config()

        // Null when no extension point has this type; an exception from createDevice passes to the
        // caller, which catches it.
        return extensionPointCollection.getType(config.type()).map { extensionPoint ->
            val deviceContext = DeviceContextImpl(resource, this@DeviceManager)
            // The wrapper is built but not started; createAndStartupDevice calls startup.
            DeviceAddressSpace(resource.name(), config.profile(), extensionPoint.createDevice(deviceContext, config))
        }.orElse(null)
    }

    internal fun createAndStartupDevice(resource: DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>) {
        val name = resource.name()
        val type = resource.config().type()
        logger.debug("Creating Device name=$name type=$type")

        // Disabled resources return before a slot is taken, so they never count toward the limit.
        if (!resource.enabled()) {
            return
        }

        // do not start a device and its subscriptions if the device limit has been reached.
        val deviceLimit = OpcUaModule.deviceLimit
        // The slot is reserved atomically before creating anything: with a limit of 2 and two
        // devices running, the third call raises the count to 3, which is over 2, so it is put
        // back to 2 and the device is skipped.
        if (deviceCount.incrementAndGet() > deviceLimit) {
            deviceCount.decrementAndGet()
            logger.debug("Device limit ($deviceLimit) reached! Will not start Device name=$name type=$type")
            return
        }

        // A creation failure becomes null and takes the same else branch as a missing type, which
        // frees the slot.
        val device = try {
            createDevice(resource)
        } catch (t: Throwable) {
            logger.error("Device '$name' could not be created", t)
            null
        }

        if (device != null) {
            try {
                logger.debug("Starting Device name=$name type=$type")
                // Registers the device's fragment with the composite and then starts the device.
                device.startup()

                // The map is filled only after startup returns, so a device that throws while
                // starting is never listed by getDevice or getDevices.
                devicesByName[name] = device
                // Looked up again so the health check can call the extension point for this
                // device.
                val extensionPoint = extensionPointCollection.getType(type).orElseThrow()
                // check() asks the extension point each time the gateway runs the check, so
                // results follow the device's current state.
                context.healthCheckRegistry.register(healthCheckKey(name), object : HealthCheck() {
                    override fun check(): Result = extensionPoint.healthCheck(device.device, name)
                })
            } catch (t: Throwable) {
                logger.error("Device '$name' failed to start", t)
                // don't count devices that fail to start
                deviceCount.decrementAndGet()
                // startup registered the address space first; unregister it and stop the device.
                try {
                    device.shutdown()
                } catch (t2: Throwable) {
                    logger.error("Device '$name' failed to shut down", t2)
                }
            }
        } else {
            logger.warn("No device type '$type' for Device name=$name")
            // don't count devices that fail to start
            deviceCount.decrementAndGet()
        }
    }

    /** @return true if a running device with this name was shut down */
    internal fun deleteAndShutdownDevice(name: String): Boolean {
        logger.debug("Deleting Device name=$name")

        // Removing before shutdown means two calls for the same name shut the device down at most
        // once; an unknown name returns false.
        val deviceAddressSpace = devicesByName.remove(name) ?: return false
        // Unregistered before shutdown so the gateway stops checking a device that is going away.
        context.healthCheckRegistry.unregister(healthCheckKey(name))

        try {
            deviceAddressSpace.shutdown()
        } finally {
            // The slot is freed even when shutdown throws; the exception then goes on to the
            // caller.
            deviceCount.decrementAndGet()
        }

        return true
    }

    /** The gateway health check of a running device, which its extension point answers. */
    private fun healthCheckKey(name: String): String = "opcua.device-$name.status"

    /**
     * Read from the server resource on every access, so a changed redundancy setting applies
     * without restarting devices.
     */
    private val isReadOnlyWhenInactive: Boolean
        get() = OpcUaModule.serverConfigResourceHandler.resource.redundancy.readOnlyWhenInactive

    /**
     * Follows the device resources: a device is started for each enabled resource, restarted when
     * its resource changes and shut down when it is removed.
     */
    private inner class DeviceConfigResourceHandler :
        NamedResourceHandler<ExtensionPointConfig<DeviceProfileConfig, *>>(context, resourceTypeMeta) {

        // Disabled devices are tracked too, so their resource and status tags stay visible.
        override fun filter(resource: DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>): Boolean = true

        override fun onInitialResources(resources: List<DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>>) {
            // Each initial resource takes the same path as a newly added one.
            resources.forEach { added(it) }
        }

        override fun onResourceAdded(resource: DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>) {
            added(resource)
        }

        /**
         * An update stops the old device and builds the new one; if the name changed, the old
         * name's device, tags and stored resource go away.
         */
        override fun onResourceUpdated(modified: ModifiedResource<ExtensionPointConfig<DeviceProfileConfig, *>>) {
            removed(modified.oldResource())
            added(modified.newResource())
        }

        override fun onResourceRemoved(resource: DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>) {
            removed(resource)
        }

        private fun added(resource: DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>) {
            // Stored before the device starts, so getDeviceResource and restartDevice see it even
            // if startup fails.
            synchronized(this@DeviceManager) { resourcesByName[resource.name()] = resource }
            deviceSystemTags.addDevice(resource)
            createAndStartupDevice(resource)
        }

        private fun removed(resource: DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>) {
            // Reverse of added: stop the device, drop its tags, then forget the resource.
            deleteAndShutdownDevice(resource.name())
            deviceSystemTags.removeDevice(resource.name())
            synchronized(this@DeviceManager) { resourcesByName.remove(resource.name()) }
        }
    }

    /**
     * One per running device: browse, gather, monitoring changes and calls go to the device, while
     * this wrapper adds the node filter, role permissions, read-only writes and subscription
     * tracking.
     */
    inner class DeviceAddressSpace(
        val name: String,
        private val profile: DeviceProfileConfig,
        val device: Device,
    ) : AddressSpaceFragment, Lifecycle {

        /**
         * Built from this wrapper, so the node filter can consult it when the composite routes
         * nodes to this fragment.
         */
        private val filter: SimpleAddressSpaceFilter =
            SimpleAddressSpaceFilter.create(DeviceNodeFilter(this))

        /**
         * The role permissions configured on the device; without any, every anonymous and
         * authenticated session may browse, read, write and call, as devices always allowed.
         */
        val rolePermissions: List<RolePermissionType> =
            profile.rolePermissionMappings?.map { it.toRolePermissionType() } ?: DEFAULT_ROLE_PERMISSIONS

        /** The role permissions that apply to the roles of the session's user. */
        fun getUserRolePermissions(session: Session): List<RolePermissionType> {
            // A session without role ids gets an empty list, so no permission applies to it.
            val roleIds = session.roleIds.orElse(emptyList())
            // With roles [Operator] and mappings for Anonymous and Operator, only the Operator
            // entry is returned.
            return rolePermissions.filter { roleIds.contains(it.roleId) }
        }

        /** Read-only while this node is inactive, when the server is configured so. */
        fun isReadOnly(): Boolean = isReadOnlyWhenInactive && !context.redundancyManager.isActive

        // DeviceAddressSpace instances are created and shutdown as the Device becomes
        // "available" to the server via Device.startup() and unavailable via Device.shutdown().
        override fun startup() {
            // The fragment is registered before device.startup, so it is already in the composite
            // when the device starts.
            registerFirst(this@DeviceAddressSpace)
            device.startup()
        }

        override fun shutdown() {
            // Unregistered first so no new requests reach the device while it stops.
            unregister(this)
            device.shutdown()
        }

        override fun getFilter(): AddressSpaceFilter = filter

        override fun browse(
            context: AddressSpace.BrowseContext,
            viewDescription: ViewDescription,
            nodeIds: List<NodeId>,
        ): List<AddressSpace.ReferenceResult> = device.browse(context, viewDescription, nodeIds)

        override fun gather(
            context: AddressSpace.BrowseContext,
            viewDescription: ViewDescription,
            nodeId: NodeId,
        ): AddressSpace.ReferenceResult.ReferenceList = device.gather(context, viewDescription, nodeId)

        override fun read(
            context: AddressSpace.ReadContext,
            maxAge: Double?,
            timestamps: TimestampsToReturn,
            readValueIds: List<ReadValueId>,
        ): List<DataValue> =
            // Reads are grouped by attribute: access levels and role permissions are answered
            // here, everything else by the device; results come back in request order.
            groupMapCollate(
                readValueIds,
                AttributeIdGroupKey,
            ) { attributeId ->
                ReadDeviceAttributeGroup(attributeId, this, context, maxAge, timestamps)
            }.get()

        override fun write(context: AddressSpace.WriteContext, writeValues: List<WriteValue>): List<StatusCode> =
            if (isReadOnly()) {
                // Every write gets Bad_NotWritable, one result per request in the same order.
                writeValues.map { StatusCode(StatusCodes.Bad_NotWritable) }
            } else {
                device.write(context, writeValues)
            }

        override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
            device.onMonitoringModeChanged(monitoredItems)
        }

        /**
         * The model is updated before the device is told, so getDataItems already includes the new
         * items when the device reacts.
         */
        override fun onDataItemsCreated(dataItems: List<DataItem>) {
            deviceSubscriptionModel.itemsCreated(name, dataItems)
            device.onDataItemsCreated(dataItems)
        }

        override fun onDataItemsModified(dataItems: List<DataItem>) {
            device.onDataItemsModified(dataItems)
        }

        override fun onDataItemsDeleted(dataItems: List<DataItem>) {
            // The model drops the items before the device is told of the deletion.
            deviceSubscriptionModel.itemsDeleted(name, dataItems)
            device.onDataItemsDeleted(dataItems)
        }

        override fun call(context: AddressSpace.CallContext, requests: List<CallMethodRequest>): List<CallMethodResult> =
            device.call(context, requests)
    }

    // This is the "fragment" that allows a user to browse "our" address space
    internal inner class DeviceManagerAddressSpace : ManagedAddressSpaceFragment(server), Lifecycle {

        /**
         * Gives the node filter access to the owning manager.
         */
        val deviceManager: DeviceManager get() = this@DeviceManager

        /**
         * Only items whose node lives in this fragment's node manager get a sampler here.
         */
        private val sampledDataItems: ConcurrentMap<DataItem, SampledDataItem> = Maps.newConcurrentMap()

        /**
         * A supervisor job, so one failing sampler coroutine does not cancel the other samplers.
         */
        internal val supervisor: CompletableJob = SupervisorJob()
        private val coroutineScope: CoroutineScope = CoroutineScope(supervisor + OpcUa.DISPATCHER)

        private val addressSpaceFilter: SimpleAddressSpaceFilter =
            SimpleAddressSpaceFilter.create(DeviceManagerNodeFilter(this))

        /**
         * Samples a node of this fragment by reading it directly rather than through a device.
         */
        private inner class SampledNode(item: DataItem, scope: CoroutineScope, private val node: UaServerNode) :
            SampledDataItem(item, scope, OpcUaModule.tickManager) {

            // Reads the item's attribute, index range and encoding with internal access and
            // returns both timestamps, whatever the client asked for.
            override suspend fun sampleCurrentValue(currentTime: Long): DataValue =
                AttributeReader.readAttribute(
                    AccessContext.INTERNAL,
                    node,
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
                    // The folder node is added and given an inverse HasComponent reference, so it
                    // shows up as a component of the Objects folder.
                    nodeManager.addNode(deviceRootFolder)

                    deviceRootFolder.addReference(
                        Reference(
                            deviceRootFolder.nodeId,
                            NodeIds.HasComponent,
                            NodeIds.ObjectsFolder.expanded(),
                            Reference.Direction.INVERSE,
                        )
                    )

                    // Registered only after the folder exists, so no request is routed here before
                    // there is something to serve.
                    this@DeviceManager.register(this@DeviceManagerAddressSpace)
                }

                // Waits for the samplers' coroutines before unregistering, so no sampler is left
                // running once the fragment is gone.
                addShutdownTask(DeviceManagerAddressSpaceShutdownTask(this@DeviceManagerAddressSpace))
            }

        override fun startup() = lifecycleManager.startup()

        override fun shutdown() = lifecycleManager.shutdown()

        override fun getFilter(): AddressSpaceFilter = addressSpaceFilter

        override fun onDataItemsCreated(dataItems: List<DataItem>) {
            // Items whose node is not a UaServerNode held here are ignored and get no sampler.
            dataItems.forEach { item ->
                val node = nodeManager.get(item.readValueId.nodeId) as? UaServerNode
                if (node != null) {
                    val sampledItem = SampledNode(item, coroutineScope, node)
                    // Started before being stored; later modify, mode and delete events find it by
                    // its DataItem key.
                    sampledItem.startup()
                    sampledDataItems[item] = sampledItem
                }
            }
        }

        override fun onDataItemsModified(dataItems: List<DataItem>) {
            // Items without a sampler are skipped.
            dataItems.forEach { item -> sampledDataItems[item]?.itemModified() }
        }

        override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
            // The map is keyed by DataItem, so only monitored items that were stored as data items
            // get the change.
            monitoredItems.forEach { item -> sampledDataItems[item]?.monitoringModeChanged() }
        }

        override fun onDataItemsDeleted(dataItems: List<DataItem>) {
            // group items by device and notify the device
            val deviceItems: ListMultimap<String, DataItem> = ArrayListMultimap.create()

            // Every item's sampler is stopped, but only items whose node id parses to device
            // details are grouped for the model.
            dataItems.forEach { item ->
                val nodeDetails = item.readValueId.nodeId.parseNda()
                if (nodeDetails != null) {
                    deviceItems.put(nodeDetails.deviceName, item)
                }
                // remove all items from the sampled items map
                sampledDataItems.remove(item)?.shutdown()
            }

            // One itemsDeleted call per device: items for A, B, A give A two items and B one.
            deviceItems.keySet().forEach { deviceName ->
                deviceSubscriptionModel.itemsDeleted(deviceName, deviceItems[deviceName])
            }
        }
    }

    /**
     * Tracks the data items subscribed for each device, shared between the address space and the
     * devices.
     */
    class DeviceSubscriptionModelImpl : DeviceSubscriptionModel {
        /**
         * Wrapped as synchronized; single calls lock on their own, but copying the whole list
         * needs the explicit lock below.
         */
        val subscribedItems: ListMultimap<String, DataItem> =
            ArrayListMultimap.create<String, DataItem>().let(Multimaps::synchronizedListMultimap)

        /**
         * Returns a copy taken under the lock; an unknown device gives an empty list.
         */
        override fun getDataItems(deviceName: String): ImmutableList<DataItem> =
            synchronized(subscribedItems) { ImmutableList.copyOf(subscribedItems[deviceName]) }

        /**
         * Duplicates are kept, since a list multimap allows the same item twice under one device.
         */
        fun itemsCreated(deviceName: String, items: List<DataItem>) =
            subscribedItems.putAll(deviceName, items)

        fun itemsDeleted(deviceName: String, items: List<DataItem>) {
            // Each call removes one matching entry for this device; items not present are ignored.
            items.forEach { item -> subscribedItems.remove(deviceName, item) }
        }
    }

    /**
     * Snapshot of a resource's name, description and enabled flag, used to fill its status tags.
     */
    internal data class DeviceProps(
        val name: String,
        val description: String?,
        val enabled: Boolean,
    )

    internal inner class DeviceStatusTagManager : AbstractGWSubStatusTagManager() {

        /**
         * Guarded by the DeviceManager monitor, the same lock as resourcesByName.
         */
        private val allDevicesByName = mutableMapOf<String, DeviceProps>()
        private val base = "Devices/"
        private val name = "Name"
        private val description = "Description"
        private val enabled = "Enabled"
        private val status = "Status"

        override fun setupTags() {
            // no static tags, will be done based on device resources.
        }

        override fun refresh() {
            // Holds the lock so addDevice and removeDevice cannot change the map while tags are
            // written.
            synchronized(this@DeviceManager) {
                for (props in allDevicesByName.values) {
                    updateTags(props)
                }
            }
        }

        private fun updateTags(props: DeviceProps) {
            val device = getDevice(props.name)
            // Each device gets its own folder, for example "Devices/Pump1/Status".
            val path = "$base${props.name}/"

            `val`(path + name, props.name)
            `val`(path + description, props.description)
            `val`(path + enabled, props.enabled)
            // Any device not running shows "Disabled", including enabled ones over the limit or
            // that failed to start.
            `val`(path + status, device?.status ?: "Disabled")
        }

        fun addDevice(resource: DecodedResource<*>) {
            synchronized(this@DeviceManager) {
                // The four tags are configured with types before refresh gives them values.
                val path = "$base${resource.name()}/"
                cfg(path + name, DataType.String)
                cfg(path + description, DataType.String)
                cfg(path + enabled, DataType.Boolean)
                cfg(path + status, DataType.String)
                // A null description is stored as an empty string.
                allDevicesByName[resource.name()] =
                    DeviceProps(resource.name(), resource.description() ?: "", resource.enabled())
            }
        }

        fun removeDevice(deviceName: String) {
            synchronized(this@DeviceManager) {
                // Only a device that was tracked has its tag folder removed.
                if (allDevicesByName.remove(deviceName) != null) {
                    // Removes the device's whole folder, given without the trailing slash.
                    mgr().removeTag("$base$deviceName")
                }
            }
        }
    }

    companion object {
        /**
         * Matches every character that is not a letter, digit, underscore or hyphen.
         */
        val INVALID_CHARACTERS_REGEX = Regex("[^A-Za-z0-9_-]")

        /**
         * Used when a device has no role permission mappings: both roles get Browse, Read, Write
         * and Call.
         */
        private val DEFAULT_ROLE_PERMISSIONS: List<RolePermissionType> =
            listOf("Anonymous", "AuthenticatedUser").map {
                com.garvozo.ignition.gateway.opcua.server.api.RolePermissionMapping(it, listOf("Browse", "Read", "Write", "Call"))
                    .toRolePermissionType()
            }

        /**
         * The device's folder under the module's devices directory, named after the device.
         */
        internal fun getDeviceFolderPath(deviceName: String): Path =
            try {
                OpcUaModule.devicesDir.resolve(deviceName)
            } catch (ex: InvalidPathException) {
                OpcUaModule.devicesDir.resolve(deviceName.trim().replace(INVALID_CHARACTERS_REGEX, "_"))
            }
    }
}
