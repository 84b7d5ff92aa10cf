/*
 * Publishes one remote BACnet/IP device as an OPC UA address space fragment and serves reads,
 * writes and monitored items for the nodes it builds. Startup adds a device folder node and then
 * launches discovery, which finds the device, loads or rebuilds a cached manifest of its supported
 * objects, and creates one typed node per object under the device's object list. Reads and writes
 * of nodes that carry a property delegate are gathered into a batch that runs once per request,
 * and every other attribute goes through the generic attribute reader and writer. Data items whose
 * node has a CoV key and listener are handled by CovModel, a single-consumer actor that keeps
 * BACnet CoV subscriptions and their renewal and heartbeat jobs, and all other items are polled.
 * Shutdown stops polling, then discovery, then the CoV subscriptions, then the client, and finally
 * every remaining coroutine.
 */
package com.garvozo.ignition.drivers.bacnet

import com.google.common.collect.Sets
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.util.FixedContextLogger
import com.garvozo.ignition.gateway.opcua.util.Managed
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.serotonin.bacnet4j.type.enumerated.ObjectType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.slf4j.LoggerFactory
import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds
import com.digitalpetri.opcua.models.bacnet.objects.BACnetAnalogInputTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetAnalogOutputTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetAnalogValueTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetBinaryInputTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetBinaryOutputTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetBinaryValueTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetDeviceTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetMultiStateInputTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetMultiStateOutputTypeNode
import com.digitalpetri.opcua.models.bacnet.objects.BACnetMultiStateValueTypeNode
import com.garvozo.ignition.drivers.bacnet.objects.AnalogInputInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.AnalogOutputInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.AnalogValueInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.BinaryInputInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.BinaryOutputInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.BinaryValueInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.DeviceInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.FaultPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.InAlarmPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.LargeAnalogValueInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.MultiStateInputInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.MultiStateOutputInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.MultiStateValueInstantiationCallback
import com.garvozo.ignition.drivers.bacnet.objects.OutOfServicePropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.OverriddenPropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate
import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate.Companion.setPropertyDelegate
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.util.SampledDataItem
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.ConcurrentHashMultiset
import com.google.common.collect.ListMultimap
import com.google.common.collect.Maps
import com.google.common.collect.Multimaps
import com.serotonin.bacnet4j.LocalDevice
import com.serotonin.bacnet4j.event.DeviceEventAdapter
import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService
import com.serotonin.bacnet4j.service.confirmed.SubscribeCOVRequest
import com.serotonin.bacnet4j.type.constructed.PropertyValue
import com.serotonin.bacnet4j.type.constructed.SequenceOf
import com.serotonin.bacnet4j.type.constructed.StatusFlags
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import java.io.File
import java.util.concurrent.CompletableFuture.completedFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.AddressSpace.ReadContext
import org.eclipse.milo.opcua.sdk.server.AddressSpace.WriteContext
import org.eclipse.milo.opcua.sdk.server.AttributeReader
import org.eclipse.milo.opcua.sdk.server.AttributeWriter
import org.eclipse.milo.opcua.sdk.server.model.variables.BaseDataVariableTypeNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue
import org.eclipse.milo.opcua.stack.core.util.FutureUtils

/**
 * The class calls blocking APIs such as future get and runBlocking from coroutine code, and this
 * suppression silences the IDE inspection that flags those calls.
 */
@Suppress(
    "BlockingMethodInNonBlockingContext"
)
/**
 * The fragment owns the coroutine scope, the lazily built client, the polling model and the CoV
 * model, and all of them are started and stopped by the lifecycle registered in init.
 */
class BacnetIpAddressSpace(
    internal val context: DeviceContext,
    internal val bacnetConfig: BacnetIpRemoteDeviceConfig,
    composite: AddressSpaceComposite
) : ManagedAddressSpaceFragmentWithLifecycle(context.server, composite) {
    /**
     * Every log line from this fragment carries the device name as fixed context, so logs from
     * several devices can be told apart.
     */
    internal val logger: FixedContextLogger =
        LoggerFactory.getLogger(javaClass).toFixedContextLogger("device-name" to context.name)
    /**
     * A SupervisorJob keeps one failed child, such as a renewal or heartbeat job, from cancelling
     * its siblings; shutdown cancels it last, which ends every coroutine still running in the
     * scope.
     */
    internal val supervisor = SupervisorJob()
    /**
     * Work in this scope starts on the Default dispatcher, so blocking file and network calls are
     * moved to Dispatchers.IO explicitly with withContext.
     */
    internal val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)
    /**
     * Holds the items handed to the polling model, so that shutdown can mark each of them with a
     * new quality; it is a concurrent set because the item callbacks and shutdown can come from
     * different threads.
     */
    private val polledDataItems = Sets.newConcurrentHashSet<DataItem>()
    /**
     * The polling model samples non-CoV items by reading them back through this address space, so
     * polled values come from the same read path as client reads.
     */
    internal val pollingModel = SubscriptionModel(context.server, this)

    /**
     * The fragment claims a node id only when its node manager holds that node, so requests for
     * other ids are left to other fragments in the composite.
     */
    private val filter = SimpleAddressSpaceFilter.create { nodeManager.containsNode(it) }

    /**
     * Assigned in startup and cancelled in shutdown; calling shutdown before startup has run would
     * throw because the property is still uninitialized.
     */
    internal lateinit var discoveryJob: Job

    companion object {
        /**
         * A single Gson instance shared by every device, with custom adapters for the two manifest
         * types and pretty printing so the cached manifest file stays readable.
         */
        internal val GSON = GsonBuilder()
            .registerTypeAdapter(DeviceManifest::class.java, DeviceManifestAdapter)
            .registerTypeAdapter(ObjectManifest::class.java, ObjectManifestAdapter)
            .setPrettyPrinting()
            .create()

        /**
         *  currently supported object manifest definitions
         */
        @Suppress("SpellCheckingInspection")
        private val SUPPORTED_OBJECT_TYPES = listOf(
            ObjectType.device,
            ObjectType.analogInput,
            ObjectType.analogOutput,
            ObjectType.analogValue,
            ObjectType.largeAnalogValue,
            ObjectType.binaryInput,
            ObjectType.binaryOutput,
            ObjectType.binaryValue,
            ObjectType.multiStateInput,
            ObjectType.multiStateOutput,
            ObjectType.multiStateValue,
        )

        /**
         * Used when the system property below is absent or does not parse as an integer.
         */
        private const val DEFAULT_CONCURRENT_INITIALIZATION_LIMIT = 32

        /**
         * Held in the companion object, so the limit applies to all devices in the process
         * together, not to each one; for example -Dignition.bacnet.concurrentInitializationLimit=4
         * lets at most four devices run initialize at the same time.
         */
        private val initializationSemaphore =
            Semaphore(Integer.getInteger("ignition.bacnet.concurrentInitializationLimit", DEFAULT_CONCURRENT_INITIALIZATION_LIMIT))
    }

    /**
     * Created once per fragment; it is registered as an event listener on the local device only
     * after initialize has built the nodes.
     */
    internal val covModel = CovModel()

    /**
     * The client is built on demand by initialize and torn down by uninitialize; callers use
     * client.get() and suspend until initialization has finished.
     */
    internal val client = Managed(coroutineScope, this::initialize, this::uninitialize)

    /**
     * The lifecycle manager runs startup and shutdown, so nothing below happens at construction
     * time.
     */
    init {
        lifecycleManager.addLifecycle(object : Lifecycle {
            // The folder node is added before discovery starts, so the device's subtree has a
            // parent as soon as initialize adds the device object under it.
            override fun startup() {
                // The folder uses the empty sub-id, making it the node that context.nodeId("")
                // names, and its browse and display names wrap the device name in brackets.
                val deviceFolderNode = UaFolderNode(
                    nodeContext,
                    context.nodeId(""),
                    context.qualifiedName("[${context.name}]"),
                    LocalizedText("[${context.name}]")
                )

                // An inverse Organizes reference attaches the folder below the module's root node
                // without changing the root node itself.
                deviceFolderNode.addReference(
                    Reference(
                        deviceFolderNode.nodeId,
                        Identifiers.Organizes,
                        context.rootNodeId.expanded(),
                        Reference.Direction.INVERSE
                    )
                )

                nodeManager.addNode(deviceFolderNode)

                // Polling starts before discovery, so items created while the client is still
                // initializing already have a running polling model.
                pollingModel.startup()

                // Getting the client initializes it: the device is read and its nodes are built.
                discoveryJob = coroutineScope.launch {
                    // A failed initialization is only logged; the discovery job still completes
                    // normally, so the supervisor and the other jobs are not affected.
                    try {
                        client.get()
                    } catch (e: Exception) {
                        logger.warn(e) { "Device initialization failed: ${e.message}" }
                    }
                }
            }

            // Polling stops first so that no new reads run against a client that is about to be
            // torn down.
            override fun shutdown() {
                pollingModel.shutdown()

                // Uncertain quality for items that are no longer being polled.
                val quality = StatusCode(1083179008L)

                // Only items that were polled are marked; items served by CoV are stopped later
                // through covModel.shutdown.
                polledDataItems.forEach { dataItem ->
                    dataItem.setQuality(quality)
                }

                // The order matters: discovery is cancelled first so initialize cannot race the
                // teardown, the CoV model then cancels its subscriptions while the client is still
                // usable, the client is uninitialized next, and the supervisor is cancelled last
                // to end any heartbeat, renewal or actor coroutine still alive.
                runBlocking {
                    discoveryJob.cancelAndJoin()
                    covModel.shutdown()
                    client.uninitialize()
                    supervisor.cancelAndJoin()
                }

            }
        })
    }

    /**
     * Milo asks this filter which node ids belong to the fragment when it routes services through
     * the composite.
     */
    override fun getFilter(): AddressSpaceFilter = filter

    /**
     * Gives a readable name for each state of the managed client, for example "Initializing" while
     * discovery is still running.
     */
    val status: String get() = when(client.state) {
        Managed.State.Uninitialized     -> "Uninitialized"
        is Managed.State.Initializing<*> -> "Initializing"
        is Managed.State.Initialized<*>  -> "Initialized"
        is Managed.State.Uninitializing -> "Uninitializing"
    }

    /**
     * Undoes the addListener call at the end of initialize, so CoV notifications stop reaching
     * covModel once the client is released.
     */
    private fun uninitialize(client: BacnetIpClient) {
        client.localDevice.eventHandler.removeListener(covModel)
    }

    /**
     * Builds the client and the whole node tree for the device, then registers the CoV listener;
     * any exception thrown here makes client.get() fail for its callers.
     */
    private suspend fun initialize(): BacnetIpClient {
        // The local device is looked up before the permit is taken, so a misconfigured name fails
        // at once without holding a slot of the shared limit.
        val localDevice: LocalDevice =
            LocalDeviceManager.getDeviceByName(bacnetConfig.connectivity.localDevice)
                ?: throw Exception("no LocalDevice with name=${bacnetConfig.connectivity.localDevice}")

        // one at a time please
        initializationSemaphore.acquire()
        // The finally block releases the permit on success, failure and cancellation alike; a
        // permit that leaked would lower the process-wide limit for good.
        try {
            // Discovery runs on the IO dispatcher because the task may block on network replies.
            val client = withContext(
                Dispatchers.IO,
                DiscoverClientTask(localDevice, this@BacnetIpAddressSpace)
            )

            // Comes from the cache file when it is still current, or from a fresh scan of the
            // device.
            val deviceManifest = readDeviceManifest(client)

            // The device object node must exist first, because every other object node is attached
            // to its object list node.
            val deviceObject = configureDeviceObject(deviceManifest.deviceId)

            // Each configure call below adds its object nodes as components of this node.
            val objectList = deviceObject.objectListNode

            // remove the default "Object_List" node
            objectList.componentNodes.firstOrNull { it.browseName.name == "Object_List" }?.delete()

            // Grouping lets each configure function read all names of one type in a single batch;
            // device-typed manifests match no branch of the when below and add nothing here.
            val manifestsByObjectType = deviceManifest.objectManifests.groupBy { it.objectType }

            // The types are configured one after another, each waiting for its own name read
            // before building its nodes.
            manifestsByObjectType.forEach { (type, manifests) ->
                when (type) {
                    ObjectType.analogInput -> configureAnalogInputs(client, objectList, manifests)
                    ObjectType.analogOutput -> configureAnalogOutputs(client, objectList, manifests)
                    ObjectType.analogValue -> configureAnalogValues(client, objectList, manifests)
                    ObjectType.largeAnalogValue -> configureLargeAnalogValues(client, objectList, manifests)
                    ObjectType.binaryInput -> configureBinaryInputs(client, objectList, manifests)
                    ObjectType.binaryOutput -> configureBinaryOutputs(client, objectList, manifests)
                    ObjectType.binaryValue -> configureBinaryValues(client, objectList, manifests)
                    ObjectType.multiStateInput -> configureMultiStateInputs(client, objectList, manifests)
                    ObjectType.multiStateOutput -> configureMultiStateOutputs(client, objectList, manifests)
                    ObjectType.multiStateValue -> configureMultiStateValues(client, objectList, manifests)
                }
            }

            // Registered last, so CoV notifications are only handled once every node they could
            // update exists.
            client.localDevice.eventHandler.addListener(covModel)

            // Returning the client completes the managed initialization and wakes every coroutine
            // waiting on client.get().
            return client
        } finally {
            initializationSemaphore.release()
        }
    }

    /**
     * Reuses the manifest cached on disk when it still matches the device, otherwise scans the
     * device and rewrites the cache.
     */
    private suspend fun readDeviceManifest(client: BacnetIpClient): DeviceManifest {

        // The revision reported by the device is read on every start and decides whether the cache
        // can be reused.
        val reportedDatabaseRevision = client.readDatabaseRevision()

        // The folder is created if missing, so the write below has a place to go even on the first
        // run.
        val deviceManifestFile = context.deviceFolderPath.toFile().also(File::mkdirs).resolve("deviceManifest.json")

        // A missing, unreadable or unparsable file yields null here instead of failing
        // initialization, which only forces a full rescan.
        val cachedManifest: DeviceManifest? = runCatching {
            withContext(
                Dispatchers.IO,
                ReadDeviceManifestFileTask(deviceManifestFile)
            )
        }.getOrNull()

        // Both checks must pass: for example a cached revision of 5 against a reported 6, or a
        // cache written for instance 1001 while the configuration now names 1002, both lead to a
        // rescan.
        return if (cachedManifest != null &&
            cachedManifest.databaseRevision == reportedDatabaseRevision &&
            cachedManifest.deviceId.instanceNumber == bacnetConfig.connectivity.remoteDeviceNumber
        ) {
            cachedManifest
        } else {
            // The full object list is read once and then split by type below.
            val objectList = client.readObjectList()

            // Types not in SUPPORTED_OBJECT_TYPES are dropped here, so they never get a manifest
            // or a node.
            val byType = objectList.groupBy(ObjectIdentifier::getObjectType)
            // Each supported type becomes one asynchronous scan, and the results are awaited in
            // the map's order and flattened into one list.
            val objectGroups: Map<ObjectType, List<ObjectIdentifier>> = byType
                .filterKeys { it in SUPPORTED_OBJECT_TYPES }

            // kick off scanning of each object type concurrently
            val readAsync = objectGroups.map { (objectType, objectIdentifiers) ->
                coroutineScope.readObjectManifestsAsync(client, objectType, objectIdentifiers)
            }

            // wait for results and flatten them
            val objectManifests = readAsync.fold(mutableListOf<ObjectManifest>()) { acc, deferred ->
                acc.addAll(deferred.await()); acc
            }

            // The device id is taken from the scanned object list; first throws if that list holds
            // no device object, which fails the whole initialization.
            val deviceManifest = DeviceManifest(
                deviceId = objectList.first { it.objectType == ObjectType.device },
                databaseRevision = reportedDatabaseRevision,
                objectManifests = objectManifests
            )

            // The new manifest is written before it is returned, so the next start can skip the
            // scan while the revision stays the same.
            withContext(
                Dispatchers.IO,
                WriteDeviceManifestFileTask(deviceManifestFile, deviceManifest)
            )

            deviceManifest
        }
    }

    /**
     * Starts one async scan in the given scope for the property ids of every object of one type.
     */
    private fun CoroutineScope.readObjectManifestsAsync(
        client: BacnetIpClient,
        objectType: ObjectType,
        objectIdentifiers: List<ObjectIdentifier>
    ): Deferred<List<ObjectManifest>> {

        // Mixing object types in one call is rejected with IllegalArgumentException before any
        // request is sent.
        require(objectIdentifiers.all { it.objectType == objectType })

        // The deferred runs in the receiver scope, so cancelling that scope also cancels the scan.
        return async(block = ReadObjectManifestsTask(objectIdentifiers, client, objectType))
    }

    /**
     * Creates the device node, removes three of its optional components, names it after the
     * instance number and links it under the device folder.
     */
    private fun configureDeviceObject(deviceObjectId: ObjectIdentifier): BACnetDeviceTypeNode {
        // The instance number makes the id unique per device; for example instance 1001 gives the
        // sub-id "Device1001".
        val deviceNode = nodeFactory.createNode(
            context.nodeId("Device${deviceObjectId.instanceNumber}"),
            BacnetNodeIds.BACnetDeviceType,
            DeviceInstantiationCallback(deviceObjectId)
        ) as BACnetDeviceTypeNode

        // The safe-call leaves the node untouched when the factory did not create that component.
        deviceNode.deviceAddressBindingNode?.delete()
        deviceNode.protocolObjectTypesSupportedNode?.delete()
        deviceNode.protocolServicesSupportedNode?.delete()

        // Browse and display names are replaced with the same generated "Device<instance>" text
        // used in the node id.
        deviceNode.browseName = context.qualifiedName("Device${deviceObjectId.instanceNumber}")
        deviceNode.displayName = LocalizedText.english("Device${deviceObjectId.instanceNumber}")
        // The reference points inversely to context.deviceNodeId, which is where the folder node
        // from startup sits if that id equals context.nodeId("").
        deviceNode.addReference(
            Reference(
                deviceNode.nodeId,
                Identifiers.Organizes,
                context.deviceNodeId.expanded(),
                Reference.Direction.INVERSE
            )
        )

        // The node has to be in the node manager before object nodes can reference it through its
        // object list.
        nodeManager.addNode(deviceNode)

        return deviceNode
    }

    /**
     * Reads the names and descriptions of all analog inputs in one call, then builds one node per
     * manifest from the matching entry.
     */
    private suspend fun configureAnalogInputs(
        client: BacnetIpClient,
        objectListNode: UaNode,
        manifests: List<ObjectManifest>
    ) {
        // One read for the whole group instead of one per object; the result is indexed by the
        // manifest's position below.
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(
            manifests.map { it.objectId }
        )

        // Any manifest of a different type throws IllegalArgumentException and stops the rest of
        // the group.
        manifests.forEachIndexed { index, manifest ->
            require(manifest.objectType == ObjectType.analogInput)
            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            // The instantiation callback receives the manifest's property ids, which it can use to
            // shape the node's components.
            val analogInputNode = nodeFactory.createNode(
                context.nodeId("AnalogInput${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetAnalogInputType,
                AnalogInputInstantiationCallback(objectId, propertyIds)
            ) as BACnetAnalogInputTypeNode

            // This lookup relies on the result following the order of the ids passed to the read
            // above.
            val (name, description) = objectNamesAndDescriptions[index]

            // An empty device name falls back to a generated one; for example instance 3 with no
            // name gives "AnalogInput3" as both browse and display name.
            analogInputNode.browseName = context.qualifiedName(
                name.ifEmpty { "AnalogInput${objectId.instanceNumber}" }
            )
            analogInputNode.displayName = LocalizedText.english(
                name.ifEmpty { "AnalogInput${objectId.instanceNumber}" }
            )
            // The description is used as reported, even when it is empty.
            analogInputNode.description = LocalizedText.english(description)

            // An inverse HasComponent reference makes the new node a component of the object list
            // node.
            analogInputNode.addReference(
                Reference(
                    analogInputNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            // The status flag members are added after the node itself is registered, and each of
            // them is registered on its own by buildAndAdd.
            nodeManager.addNode(analogInputNode)
            addAlarmStatusMembers(analogInputNode.statusFlagsNode, objectId)
        }
    }

    /**
     * Same steps as configureAnalogInputs, with the analog output type, callback and the
     * "AnalogOutput" name prefix.
     */
    private suspend fun configureAnalogOutputs(
        client: BacnetIpClient,
        objectListNode: UaNode,
        manifests: List<ObjectManifest>
    ) {
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(
            manifests.map { it.objectId }
        )

        manifests.forEachIndexed { index, manifest ->
            require(manifest.objectType == ObjectType.analogOutput)
            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            val analogOutputNode = nodeFactory.createNode(
                context.nodeId("AnalogOutput${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetAnalogOutputType,
                AnalogOutputInstantiationCallback(objectId, propertyIds)
            ) as BACnetAnalogOutputTypeNode

            val (name, description) = objectNamesAndDescriptions[index]

            analogOutputNode.browseName = context.qualifiedName(
                name.ifEmpty { "AnalogOutput${objectId.instanceNumber}" }
            )
            analogOutputNode.displayName = LocalizedText.english(
                name.ifEmpty { "AnalogOutput${objectId.instanceNumber}" }
            )
            analogOutputNode.description = LocalizedText.english(description)

            analogOutputNode.addReference(
                Reference(
                    analogOutputNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            nodeManager.addNode(analogOutputNode)
            addAlarmStatusMembers(analogOutputNode.statusFlagsNode, objectId)
        }
    }

    /**
     * Same steps as configureAnalogInputs, with the analog value type, callback and the
     * "AnalogValue" name prefix.
     */
    private suspend fun configureAnalogValues(
        client: BacnetIpClient,
        objectListNode: UaNode,
        manifests: List<ObjectManifest>
    ) {
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(
            manifests.map { it.objectId }
        )

        manifests.forEachIndexed { index, manifest ->
            require(manifest.objectType == ObjectType.analogValue)
            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            val analogValueNode = nodeFactory.createNode(
                context.nodeId("AnalogValue${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetAnalogValueType,
                AnalogValueInstantiationCallback(objectId, propertyIds)
            ) as BACnetAnalogValueTypeNode

            val (name, description) = objectNamesAndDescriptions[index]

            analogValueNode.browseName = context.qualifiedName(
                name.ifEmpty { "AnalogValue${objectId.instanceNumber}" }
            )
            analogValueNode.displayName = LocalizedText.english(
                name.ifEmpty { "AnalogValue${objectId.instanceNumber}" }
            )
            analogValueNode.description = LocalizedText.english(description)

            analogValueNode.addReference(
                Reference(
                    analogValueNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            nodeManager.addNode(analogValueNode)
            addAlarmStatusMembers(analogValueNode.statusFlagsNode, objectId)
        }
    }

    /**
     * Large analog values reuse the analog value type definition but use their own instantiation
     * callback and the "LargeAnalogValue" prefix in node ids and fallback names.
     */
    private suspend fun configureLargeAnalogValues(client: BacnetIpClient, objectListNode: UaNode, manifests: List<ObjectManifest>) {
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(manifests.map { it.objectId })

        for ((obji, manifest) in manifests.withIndex()) {
            require(manifest.objectType == ObjectType.largeAnalogValue)

            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            // Because the type definition is the analog value type, the result is cast to the
            // analog value node class.
            val largeAnalogValueNode = nodeFactory.createNode(
                context.nodeId("LargeAnalogValue${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetAnalogValueType,
                LargeAnalogValueInstantiationCallback(objectId, propertyIds)
            ) as BACnetAnalogValueTypeNode

            // The name pair comes from the same position as the manifest in the list passed to the
            // batch read.
            val (objectName, objectDescription) = objectNamesAndDescriptions[obji]

            // Fall back to a generated name when the device reports an empty object name
            largeAnalogValueNode.browseName = context.qualifiedName(
                if (objectName.isEmpty()) {
                    "LargeAnalogValue${objectId.instanceNumber}"
                } else {
                    objectName
                }
            )

            largeAnalogValueNode.displayName = LocalizedText.english(
                if (objectName.isEmpty()) {
                    "LargeAnalogValue${objectId.instanceNumber}"
                } else {
                    objectName
                }
            )

            largeAnalogValueNode.description = LocalizedText.english(objectDescription)

            largeAnalogValueNode.addReference(
                Reference(
                    largeAnalogValueNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            nodeManager.addNode(largeAnalogValueNode)

            addAlarmStatusMembers(largeAnalogValueNode.statusFlagsNode, objectId)
        }
    }

    /**
     * Same steps as the analog builders, with the binary input type, callback and the
     * "BinaryInput" prefix.
     */
    private suspend fun configureBinaryInputs(client: BacnetIpClient, objectListNode: UaNode, manifests: List<ObjectManifest>) {
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(manifests.map { it.objectId })

        for ((obji, manifest) in manifests.withIndex()) {
            require(manifest.objectType == ObjectType.binaryInput)

            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            val binaryInputNode = nodeFactory.createNode(
                context.nodeId("BinaryInput${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetBinaryInputType,
                BinaryInputInstantiationCallback(objectId, propertyIds)
            ) as BACnetBinaryInputTypeNode

            val (objectName, objectDescription) = objectNamesAndDescriptions[obji]

            binaryInputNode.browseName = context.qualifiedName(
                if (objectName.isEmpty()) {
                    "BinaryInput${objectId.instanceNumber}"
                } else {
                    objectName
                }
            )

            binaryInputNode.displayName = LocalizedText.english(
                if (objectName.isEmpty()) {
                    "BinaryInput${objectId.instanceNumber}"
                } else {
                    objectName
                }
            )

            binaryInputNode.description = LocalizedText.english(objectDescription)

            binaryInputNode.addReference(
                Reference(
                    binaryInputNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            nodeManager.addNode(binaryInputNode)

            addAlarmStatusMembers(binaryInputNode.statusFlagsNode, objectId)
        }
    }

    /**
     * Same steps as the analog builders, with the binary output type, callback and the
     * "BinaryOutput" prefix.
     */
    private suspend fun configureBinaryOutputs(client: BacnetIpClient, objectListNode: UaNode, manifests: List<ObjectManifest>) {
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(manifests.map { it.objectId })

        for ((obji, manifest) in manifests.withIndex()) {
            require(manifest.objectType == ObjectType.binaryOutput)

            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            val binaryOutputNode = nodeFactory.createNode(
                context.nodeId("BinaryOutput${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetBinaryOutputType,
                BinaryOutputInstantiationCallback(objectId, propertyIds)
            ) as BACnetBinaryOutputTypeNode

            val (objectName, objectDescription) = objectNamesAndDescriptions[obji]

            binaryOutputNode.browseName = context.qualifiedName(
                if (objectName.isEmpty()) {
                    "BinaryOutput${objectId.instanceNumber}"
                } else {
                    objectName
                }
            )

            binaryOutputNode.displayName = LocalizedText.english(
                if (objectName.isEmpty()) {
                    "BinaryOutput${objectId.instanceNumber}"
                } else {
                    objectName
                }
            )

            binaryOutputNode.description = LocalizedText.english(objectDescription)

            binaryOutputNode.addReference(
                Reference(
                    binaryOutputNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            nodeManager.addNode(binaryOutputNode)

            addAlarmStatusMembers(binaryOutputNode.statusFlagsNode, objectId)
        }
    }

    // Creates the binary value, multi-state input and multi-state output nodes from their
    // object manifests and attaches them under the object list node.
    private suspend fun configureBinaryValues(client: BacnetIpClient, objectListNode: UaNode, manifests: List<ObjectManifest>) {
        // Only binary value manifests are accepted here; the require below throws for any other
        // type.
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(manifests.map { it.objectId })
        manifests.forEachIndexed { index, manifest ->
            require(manifest.objectType == ObjectType.binaryValue)
            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            val binaryValueNode = nodeFactory.createNode(
                context.nodeId("BinaryValue${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetBinaryValueType,
                BinaryValueInstantiationCallback(objectId, propertyIds)
            ) as BACnetBinaryValueTypeNode

            val (name, description) = objectNamesAndDescriptions[index]
            binaryValueNode.browseName = context.qualifiedName(name.ifEmpty { "BinaryValue${objectId.instanceNumber}" })
            binaryValueNode.displayName = LocalizedText.english(name.ifEmpty { "BinaryValue${objectId.instanceNumber}" })
            binaryValueNode.description = LocalizedText.english(description)

            binaryValueNode.addReference(
                Reference(
                    binaryValueNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )
            nodeManager.addNode(binaryValueNode)

            val statusFlagsNode = binaryValueNode.statusFlagsNode
            addAlarmStatusMembers(statusFlagsNode, objectId)
        }
    }


    /**
     * Same steps as the other builders, with the multi-state input type, callback and the
     * "MultiStateInput" prefix.
     */
    private suspend fun configureMultiStateInputs(client: BacnetIpClient, objectListNode: UaNode, manifests: List<ObjectManifest>) {
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(manifests.map { it.objectId })
        manifests.forEachIndexed { index, manifest ->
            require(manifest.objectType == ObjectType.multiStateInput)

            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            val multiStateInputNode = nodeFactory.createNode(
                context.nodeId("MultiStateInput${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetMultiStateInputType,
                MultiStateInputInstantiationCallback(objectId, propertyIds)
            ) as BACnetMultiStateInputTypeNode

            val (name, description) = objectNamesAndDescriptions[index]
            multiStateInputNode.browseName = context.qualifiedName(name.ifEmpty { "MultiStateInput${objectId.instanceNumber}" })
            multiStateInputNode.displayName = LocalizedText.english(name.ifEmpty { "MultiStateInput${objectId.instanceNumber}" })
            multiStateInputNode.description = LocalizedText.english(description)

            multiStateInputNode.addReference(
                Reference(
                    multiStateInputNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            nodeManager.addNode(multiStateInputNode)
            val statusFlagsNode = multiStateInputNode.statusFlagsNode
            addAlarmStatusMembers(statusFlagsNode, objectId)
        }
    }

    /**
     * Same steps as the other builders, with the multi-state output type, callback and the
     * "MultiStateOutput" prefix.
     */
    private suspend fun configureMultiStateOutputs(client: BacnetIpClient,objectListNode: UaNode, manifests: List<ObjectManifest>) {
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(manifests.map { it.objectId })
        manifests.forEachIndexed { index, manifest ->
            require(manifest.objectType == ObjectType.multiStateOutput)
            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            val multiStateOutputNode = nodeFactory.createNode(
                context.nodeId("MultiStateOutput${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetMultiStateOutputType,
                MultiStateOutputInstantiationCallback(objectId, propertyIds)
            ) as BACnetMultiStateOutputTypeNode

            val (name, description) = objectNamesAndDescriptions[index]
            multiStateOutputNode.browseName = context.qualifiedName(name.ifEmpty { "MultiStateOutput${objectId.instanceNumber}" })
            multiStateOutputNode.displayName = LocalizedText.english(name.ifEmpty { "MultiStateOutput${objectId.instanceNumber}" })
            multiStateOutputNode.description = LocalizedText.english(description)

            multiStateOutputNode.addReference(
                Reference(
                    multiStateOutputNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            nodeManager.addNode(multiStateOutputNode)
            val statusFlagsNode = multiStateOutputNode.statusFlagsNode
            addAlarmStatusMembers(statusFlagsNode, objectId)
        }
    }

    /**
     * Same steps as the other builders, with the multi-state value type, callback and the
     * "MultiStateValue" prefix.
     */
    private suspend fun configureMultiStateValues(
        client: BacnetIpClient,
        objectListNode: UaNode,
        manifests: List<ObjectManifest>
    ) {
        val objectIds = manifests.map { it.objectId }
        val objectNamesAndDescriptions = client.readObjectNamesAndDescriptions(objectIds)

        manifests.forEachIndexed { idx, manifest ->
            require(manifest.objectType == ObjectType.multiStateValue)

            val objectId = manifest.objectId
            val propertyIds = manifest.propertyIds

            val multiValuedNode = nodeFactory.createNode(
                context.nodeId("MultiStateValue${objectId.instanceNumber}"),
                BacnetNodeIds.BACnetMultiStateValueType,
                MultiStateValueInstantiationCallback(objectId, propertyIds)
            ) as BACnetMultiStateValueTypeNode

            val (name, description) = objectNamesAndDescriptions[idx]

            multiValuedNode.browseName = context.qualifiedName(name.ifEmpty { "MultiStateValue${objectId.instanceNumber}" })
            multiValuedNode.displayName = LocalizedText.english(name.ifEmpty { "MultiStateValue${objectId.instanceNumber}" })
            multiValuedNode.description = LocalizedText.english(description)

            multiValuedNode.addReference(
                Reference(
                    multiValuedNode.nodeId,
                    Identifiers.HasComponent,
                    objectListNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            nodeManager.addNode(multiValuedNode)

            val statusFlagsNode = multiValuedNode.statusFlagsNode
            // Calls the extension form directly, which has the same effect as the wrapper used by
            // the other builders.
            statusFlagsNode.addAlarmStatusMembers(objectId)
        }
    }

    /**
     * The JVM name is needed because this wrapper and the private extension below compile to the
     * same JVM signature, a status flags node plus an object identifier, and would otherwise
     * clash.
     */
    @JvmName("addAlarmStatusMembersTo")
    private fun addAlarmStatusMembers(node: BaseDataVariableTypeNode, objectId: ObjectIdentifier) = node.addAlarmStatusMembers(objectId)

    // Adds the boolean InAlarm, Fault, Overridden and OutOfService members below a status flags node.
    private fun BaseDataVariableTypeNode.addAlarmStatusMembers(
        objectId: ObjectIdentifier
    ) {
        // Each member id extends the parent's id with a suffix; for example a parent identifier
        // "AI3.StatusFlags" gives "AI3.StatusFlags.InAlarm".
        val inAlarmNode = UaVariableNode.builder(nodeContext)
            .setNodeId(nodeId.subNodeId("InAlarm"))
            .setBrowseName(context.qualifiedName("InAlarm"))
            .setDisplayName(LocalizedText.english("InAlarm"))
            .setDataType(Identifiers.Boolean)
            .buildAndAdd()

        val faultNode = UaVariableNode.builder(nodeContext)
            .setNodeId(nodeId.subNodeId("Fault"))
            .setBrowseName(context.qualifiedName("Fault"))
            .setDisplayName(LocalizedText.english("Fault"))
            .setDataType(Identifiers.Boolean)
            .buildAndAdd()

        val overriddenNode = UaVariableNode.builder(nodeContext)
            .setNodeId(nodeId.subNodeId("Overridden"))
            .setBrowseName(context.qualifiedName("Overridden"))
            .setDisplayName(LocalizedText.english("Overridden"))
            .setDataType(Identifiers.Boolean)
            .buildAndAdd()

        val outOfServiceNode = UaVariableNode.builder(nodeContext)
            .setNodeId(nodeId.subNodeId("OutOfService"))
            .setBrowseName(context.qualifiedName("OutOfService"))
            .setDisplayName(LocalizedText.english("OutOfService"))
            .setDataType(Identifiers.Boolean)
            .buildAndAdd()

        // The delegate serves direct reads through the batch path, while the CoV key and listener
        // let notifications for the object's status flags update the same node.
        inAlarmNode.setPropertyDelegate(InAlarmPropertyDelegate(objectId))
        inAlarmNode.addAlarmStatusFlagCov(objectId, InAlarmFlagGetter)

        faultNode.setPropertyDelegate(FaultPropertyDelegate(objectId))
        faultNode.addAlarmStatusFlagCov(objectId, FaultFlagGetter)

        overriddenNode.setPropertyDelegate(OverriddenPropertyDelegate(objectId))
        overriddenNode.addAlarmStatusFlagCov(objectId, OverriddenFlagGetter)

        outOfServiceNode.setPropertyDelegate(OutOfServicePropertyDelegate(objectId))
        outOfServiceNode.addAlarmStatusFlagCov(objectId, OutOfServiceFlagGetter)

        // The four members only become components of the status flags node at the end, after their
        // delegates and CoV data have been attached.
        addComponent(inAlarmNode)
        addComponent(faultNode)
        addComponent(overriddenNode)
        addComponent(outOfServiceNode)
    }

    /**
     * Milo calls this synchronously, so the task's coroutine is run to completion on the calling
     * thread.
     */
    override fun read(
        context: ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>
    ): List<DataValue> {
        // The read blocks until the coroutine has produced every value.
        return runBlocking(block = ReadByAttributeTask(readValueIds, context, this, maxAge, timestamps))
    }

    /**
     * Collects one future per requested id, runs the batched device reads once, then waits for
     * every future.
     */
    internal suspend fun readValues(
        context: ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>
    ): List<DataValue> {

        // One batch context per request, so all delegated reads in the request can be sent to the
        // device together.
        val batchReadContext = BatchReadContext(client, context.server.staticEncodingContext)

        // Lookups that are not variable nodes become null here and are answered as unknown node
        // ids.
        val valueFutures = readValueIds.map { readValueId ->
            val node = getNodeManager().get(readValueId.nodeId) as? UaVariableNode
            when {
                // Nodes without a property delegate fall back to a synchronous attribute read
                // wrapped in a completed future.
                node == null -> completedFuture(DataValue(StatusCodes.Bad_NodeIdUnknown))
                else ->
                    PropertyDelegate.getPropertyDelegate(node)
                        ?.readProperty(batchReadContext)
                        ?: completedFuture(
                            AttributeReader.readAttribute(
                                context, node,
                                readValueId.attributeId,
                                timestamps,
                                readValueId.indexRange,
                                readValueId.dataEncoding
                            )
                        )
            }
        }

        // Delegated property reads only complete once the batch has been executed.
        batchReadContext.execute()

        // The sequenced future keeps the order of readValueIds, so result i answers request i.
        return FutureUtils.sequence(valueFutures).await()
    }

    /**
     * Reads attributes straight from the node manager with no device traffic; an id that is not
     * found yields Bad_NodeIdUnknown in its position.
     */
    internal fun readNonValues(
        context: ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>
    ): List<DataValue> =
        readValueIds.map { readValueId ->
            val node = getNodeManager().get(readValueId.nodeId)
            node?.let { AttributeReader.readAttribute(
                context, it,
                readValueId.attributeId,
                timestamps,
                readValueId.indexRange,
                readValueId.dataEncoding
            ) } ?: DataValue(StatusCodes.Bad_NodeIdUnknown)
        }

    /**
     * Milo calls this synchronously, so the write task's coroutine is run to completion on the
     * calling thread.
     */
    override fun write(context: WriteContext, writeValues: List<WriteValue>): List<StatusCode> {
        // The write blocks until the coroutine has every write's result.
        return runBlocking(block = WriteByAttributeTask(writeValues, context, this))
    }

    /**
     * Collects one future per write, executes the batched device writes once, then waits for every
     * status.
     */
    internal suspend fun writeValues(
        context: WriteContext,
        writeValues: List<WriteValue>
    ): List<StatusCode> {
        // The configured priority is passed to the batch as an unsigned integer and used for
        // delegated writes.
        val writePriority = bacnetConfig.advanced.writePriority

        val batchWriteContext =
            BatchWriteContext(
                client,
                writePriority.toUInt(),
                context.server.staticEncodingContext
            )

        // Delegated writes receive only the raw value from the DataValue; the attribute id and
        // index range are used only on the generic path.
        val writeFutures = writeValues.map { writeValue ->
            val node = getNodeManager().get(writeValue.nodeId) as? UaVariableNode
            when {
                node == null -> completedFuture(StatusCode(StatusCodes.Bad_NodeIdUnknown))
                else ->
                    PropertyDelegate.getPropertyDelegate(node)?.writeProperty(
                        batchWriteContext,
                        writeValue.value.value
                    ) ?: completedFuture(
                        try {
                            // A UaException from the generic writer is turned into its status
                            // code, so one bad write does not fail the other results.
                            AttributeWriter.writeAttribute(
                                context, node,
                                writeValue.attributeId,
                                writeValue.value,
                                writeValue.indexRange
                            )
                        } catch (e: UaException) {
                            e.statusCode
                        }
                    )
            }
        }

        // Delegated property writes only complete once the batch has been executed.
        batchWriteContext.execute()

        // The statuses keep the order of writeValues.
        return FutureUtils.sequence(writeFutures).await()
    }

    /**
     * Writes attributes directly on the node; a missing node gives Bad_NodeIdUnknown and a
     * UaException gives its own status code.
     */
    internal fun writeNonValues(
        context: WriteContext,
        writeValues: List<WriteValue>
    ): List<StatusCode> =
        writeValues.map { writeValue ->
            val node = getNodeManager().get(writeValue.nodeId)
            when {
                node == null -> StatusCode(StatusCodes.Bad_NodeIdUnknown)
                else ->
                    try {
                        AttributeWriter.writeAttribute(
                            context, node,
                            writeValue.attributeId,
                            writeValue.value,
                            writeValue.indexRange
                        )
                    } catch (e: UaException) {
                        e.statusCode
                    }
            }.also {
                // Every non-value write is logged at debug level, whatever its result.
                logger.debugx(NonValueWriteLogMessage(writeValue))
            }
        }


    /**
     * Items are split by isCovEnabled; CoV items go to the actor, and the rest are recorded for
     * shutdown and handed to the polling model.
     */
    override fun onDataItemsCreated(items: List<DataItem>) {
        val partitionedDataItems = items.groupBy { it.isCovEnabled() }

        partitionedDataItems[true]?.also {
            covModel.addCovItems(it)
        }
        partitionedDataItems[false]?.also {
            polledDataItems += it
            pollingModel.onDataItemsCreated(it)
        }
    }

    /**
     * Polled items are passed to the polling model; CoV items only have their sampling intervals
     * updated.
     */
    override fun onDataItemsModified(items: List<DataItem>) {
        val partitionedDataItems = items.groupBy { it.isCovEnabled() }

        partitionedDataItems[true]?.also {
            covModel.modifyCovItems(it)
        }
        partitionedDataItems[false]?.also {
            pollingModel.onDataItemsModified(it)
        }
    }

    object SpId {
        /**
         * The counter lives in a shared object, so every CovModel in the process gets a different
         * subscriber process id.
         */
        private val id = AtomicLong()

        /**
         * Ids start at 1 and are unique within the process; the counter is never reset.
         */
        // incrementAndGet starts at 1, so the first id issued is 1, never 0.
        fun next(): UnsignedInteger = UnsignedInteger(id.incrementAndGet())
    }

    /**
     * Implementations receive the property values of CoV notifications that match their CovKey.
     */
    interface CovListener {
        fun onValuesReceived(values: List<PropertyValue>)
    }

    /**
     * CoV items are handed to the actor for unsubscribing, and the polling model is updated when
     * any polled items are present.
     */
    override fun onDataItemsDeleted(items: List<DataItem>) {
        items.groupBy { it.isCovEnabled() }.also { groupings ->
            groupings[true]?.also { list ->
                covModel.removeCovItems(list)
            }
            groupings[false]?.also {
                polledDataItems.removeAll(items)
                pollingModel.onDataItemsDeleted(items)
            }
        }
    }

    /**
     * For CoV items, enabling sampling subscribes them and disabling it unsubscribes them; other
     * data items go to the polling model.
     */
    override fun onMonitoringModeChanged(items: List<MonitoredItem>) {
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

    /**
     * Nodes are created through a factory bound to this fragment's node context.
     */
    override fun createNodeFactory(): NodeFactory {
        return BrowsePathNodeFactory(nodeContext)
    }

    /**
     * The result always has a string identifier, because the format call turns any identifier into
     * text; for example "Device5" with "Fault" gives "Device5.Fault" in the same namespace.
     */
    private fun NodeId.subNodeId(subId: String): NodeId {
        val newIdentifier = "%s.%s".format(identifier, subId)
        return NodeId(namespaceIndex, newIdentifier)
    }

    // CoV applies only to Value reads of variable nodes that carry both a CoV key and a CoV listener.
    private fun DataItem.isCovEnabled(): Boolean {
        // The lookup may give null; the casts below then yield null for the key and the listener.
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

        // All four conditions must hold; a node with a CoV key but no listener, or a read of any
        // attribute other than Value, is polled instead.
        return bacnetConfig.cov.enabled &&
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
        set(KEY_COV_LISTENER, AlarmStatusFlagCovListener(this, getValue))
    }

    @Suppress(
        "EXPERIMENTAL_ANNOTATION_NON_KOTLIN",
        "EXPERIMENTAL_API_USAGE",
        "EXPERIMENTAL_OVERRIDE"
    )
    /**
     * Holds the CoV state for one device: listeners by key, subscription counts per object,
     * renewal jobs, sampled items and the heartbeat; mutations go through the actor so they run
     * one at a time.
     */
    inner class CovModel : DeviceEventAdapter() {
        internal val logger: FixedContextLogger = LoggerFactory.getLogger(javaClass).toFixedContextLogger(
            "device-name" to context.name
        )

        /**
         * Notifications that carry any other subscriber process id are ignored.
         */
        internal val spId: UnsignedInteger = SpId.next()
        /**
         * A synchronized multimap, so iterating over a key's listeners must be done under its
         * lock, as covNotificationReceived does.
         */
        internal val covListeners: ListMultimap<CovKey, CovListener> =
            Multimaps.synchronizedListMultimap(ArrayListMultimap.create())

        /**
         * Read and written only from code run by the actor, which is why a plain var is enough.
         */
        private var heartbeatJob: Job? = null

        /**
         * At most one renewal job per object, started by the first subscription to it.
         */
        internal val renewalJobs: ConcurrentMap<ObjectIdentifier, Job> = Maps.newConcurrentMap()
        /**
         * Counts how many data items share each object's subscription, so the BACnet subscription
         * is cancelled only when the last one goes away.
         */
        internal val subscribedIds: ConcurrentHashMultiset<ObjectIdentifier> = ConcurrentHashMultiset.create()
        /**
         * Maps each subscribed data item to the sampler that feeds it; its keys also show which
         * items are already subscribed.
         */
        internal val sampledDataItems: ConcurrentMap<DataItem, SampledDataItem> = Maps.newConcurrentMap()

        // Unbounded, lazily started actor that processes CoV messages one at a time.
        internal val messageChannel: SendChannel<Message> = coroutineScope.actor(
            capacity = Channel.UNLIMITED,
            start = CoroutineStart.LAZY,
            block = CovMessageProcessor(this)
        )

        /**
         * trySend never has to wait on an unlimited channel; once the channel is closed after
         * shutdown, the request is dropped without an exception.
         */
        fun addCovItems(items: List<DataItem>) {
            messageChannel.trySend(Message.Execute { addCovSubscriptions(items) })
        }
        fun removeCovItems(items: List<DataItem>) {
            messageChannel.trySend(Message.Execute { removeCovSubscriptions(items) })
        }
        fun modifyCovItems(items: List<DataItem>) {
            messageChannel.trySend(Message.Execute { modifySamplingIntervals(items) })
        }

        /**
         * Sends the shutdown message and suspends until the actor replies, so every subscription
         * has been cancelled when this returns.
         */
        suspend fun shutdown() {
            Message.Shutdown().apply {
                messageChannel.send(this)
                callback.receive()
            }
        }

        /**
         * Called by bacnet4j for each CoV notification received by the local device; the work is
         * moved onto the actor so that listeners run in order with subscription changes.
         */
        override fun covNotificationReceived(
            subscriberProcessIdentifier: UnsignedInteger,
            initiatingDeviceIdentifier: ObjectIdentifier,
            monitoredObjectIdentifier: ObjectIdentifier,
            timeRemaining: UnsignedInteger,
            listOfValues: SequenceOf<PropertyValue>
        ) {
            logger.tracex {
                "covNotificationReceived: subscriberProcessIdentifier=$subscriberProcessIdentifier, " +
                    "initiatingDeviceIdentifier=$initiatingDeviceIdentifier, " +
                    "monitoredObjectIdentifier=$monitoredObjectIdentifier, " +
                    "timeRemaining=$timeRemaining, listOfValues=$listOfValues"
            }
            
            // Notifications are grouped by property, so each listener gets all values for its key
            // in one call.
            if (spId == subscriberProcessIdentifier) {
                val valuesByPropertyId =
                    listOfValues.values.groupBy(PropertyValue::getPropertyIdentifier)
                
                messageChannel.trySend(
                    Message.Execute {
                        valuesByPropertyId.forEach { (propertyId, values) ->
                            val key = CovKey(monitoredObjectIdentifier, propertyId)
                            // The listener list is copied under the lock, so listeners run without
                            // holding it and the multimap can change during the call.
                            val listeners = synchronized(covListeners) { covListeners[key].toList() }
                            listeners.forEach { it.onValuesReceived(values) }
                        }
                    }
                )
            }
        }
        
        /**
         * Runs on the actor coroutine, one message at a time.
         */
        internal suspend fun onMessageReceived(message: Message) {
            when (message) {
                is Message.Execute -> message.function()
                is Message.Shutdown -> {
                    // Every remaining item is unsubscribed before the channel is closed, and the
                    // callback is sent last so shutdown only returns after the cleanup.
                    removeCovSubscriptions(sampledDataItems.keys.toList())
                    messageChannel.close()
                    message.callback.send(Unit)
                }
            }
        }
        
        /**
         * Subscribes each new item's object at the device, starts a sampler for it, and sends
         * items whose subscription fails to the polling model.
         */
        internal suspend fun addCovSubscriptions(items: List<DataItem>) {
            val failedSubscriptionItems = mutableListOf<DataItem>()
            
            // Items that already have a sampler are skipped, so adding the same item twice does
            // not subscribe it twice.
            items.filterNot(sampledDataItems::containsKey)
                .forEach { item ->
                    val nodeId = item.readValueId.nodeId
                    val node = nodeManager[nodeId] as UaVariableNode
                    // The non-null assertions rely on isCovEnabled having already checked that the
                    // key and listener are present.
                    val covKey = node[KEY_COV_KEY]!!
                    val covListener = node[KEY_COV_LISTENER]!!
                    
                    val objectId = covKey.objectId
                    
                    try {
                        // The listener is registered before the request is sent, so a notification
                        // that arrives right after the acknowledgement already finds it.
                        covListeners.put(covKey, covListener)
                        
                        val subscribeRequest = SubscribeCOVRequest(
                            spId,
                            objectId,
                            com.serotonin.bacnet4j.type.primitive.Boolean.valueOf(bacnetConfig.advanced.confirmedNotificationsEnabled),
                            UnsignedInteger(bacnetConfig.cov.subscriptionLifetime)
                        )
                        
                        // client.get() suspends until initialization completes, or throws if it
                        // failed, which takes the catch branch below.
                        val bacnetClient = client.get()
                        val future = bacnetClient.localDevice.send(bacnetClient.remoteDevice, subscribeRequest)
                        
                        // The blocking wait for the acknowledgement runs on the IO dispatcher; a
                        // rejected or timed-out request throws and goes to the catch branch.
                        withContext(Dispatchers.IO) { future.get<AcknowledgementService>() }
                        
                        // Only the first subscription to an object schedules its renewal
                        val alreadySubscribed = subscribedIds.add(objectId, 1) != 0
                        // The multiset add returns the count before adding: the first item for an
                        // object sees 0 and starts a renewal job, a second sees 1; a lifetime of 0
                        // schedules no renewal at all.
                        if (!alreadySubscribed && bacnetConfig.cov.subscriptionLifetime > 0L) {
                            renewalJobs[objectId] = coroutineScope.launchRenewalJob(objectId, false)
                        }
                        
                        // The sampler is started before it is recorded, so any item found in
                        // sampledDataItems has a running sampler.
                        val sampledDataItem = newSampledDataItem(item, node)
                        sampledDataItem.startup()
                        sampledDataItems[item] = sampledDataItem
                    } catch (t: Throwable) {
                        // The listener is removed and the object's count reset to 0, and the item
                        // is then collected for the polling fallback.
                        logger.warn(t) { "Failed to subscribe to COV for $objectId" }
                        
                        covListeners.remove(covKey, covListener)
                        subscribedIds.setCount(objectId, 0)
                        
                        failedSubscriptionItems.add(item)
                    }
                }
            
            // Failed items fall back to polling from here on, so their values still update.
            if (failedSubscriptionItems.isNotEmpty()) {
                // Fall back to polling for these 'failed' items
                pollingModel.onDataItemsCreated(failedSubscriptionItems)
            }
            
            // The heartbeat is started on a batch that leaves at least one sampled item when none
            // is running; later calls see the job already set until it is stopped.
            if (heartbeatJob == null && sampledDataItems.isNotEmpty()) {
                // The heartbeat job runs in the fragment's scope and is given both the fragment
                // and this model.
                heartbeatJob = coroutineScope.launchHeartbeatJob()
            }
        }

        /**
         * Removes each item's listener and sampler, and cancels the BACnet subscription when the
         * last item for an object goes away.
         */
        internal suspend fun removeCovSubscriptions(items: List<DataItem>) {
            items.forEach { item ->
                val node = (nodeManager[item.readValueId.nodeId]) as UaVariableNode
                val covKey = node.get(KEY_COV_KEY)!!
                val covListener = node.get(KEY_COV_LISTENER)!!
                val objectId = covKey.objectId

                covListeners.remove(covKey, covListener)
                sampledDataItems.remove(item)?.shutdown()

                // only remove the subscription if we were the last item using it
                if (subscribedIds.remove(objectId, 1) == 1) {
                    // remove returns the count before removal, so 1 means this was the last item
                    // for the object; for example with two items on AI3 only the second removal
                    // sends a cancellation.
                    logger.debug(CancellingSubscriptionMessage(objectId))

                    try {
                        // The renewal job is stopped and joined before cancelling, so no renewal
                        // can be sent after the cancellation.
                        renewalJobs.remove(objectId)?.cancelAndJoin()

                        // A SubscribeCOV request with both the confirmation flag and the lifetime
                        // omitted asks the device to cancel the subscription, as defined by
                        // BACnet.
                        val request = SubscribeCOVRequest(spId, objectId, null, null)
                        val serviceFuture = client.get().let { it.localDevice.send(it.remoteDevice, request) }

                        withContext(Dispatchers.IO) { serviceFuture.get<AcknowledgementService>() }
                    } catch (e: Throwable) {
                        // A failed cancellation is only logged; the local listener and sampler
                        // have already been removed.
                        logger.warn(e, CancelSubscriptionFailedMessage(objectId))
                    }
                }
            }

            // The heartbeat stops only when no sampled items remain, and clearing the field lets a
            // later add start a new one.
            heartbeatJob?.let {
                if (sampledDataItems.isEmpty()) {
                    it.cancelAndJoin()
                    heartbeatJob = null
                }
            }
        }

        /**
         * Only items that already have a sampler are updated; unknown items are ignored.
         */
        internal fun modifySamplingIntervals(items: List<DataItem>) {
            items.forEach { dataItem ->
                sampledDataItems[dataItem]?.itemModified()
            }
        }

        /**
         * The job is launched in the receiver scope, which is the fragment's scope at the call
         * site in addCovSubscriptions.
         */
        private fun CoroutineScope.launchHeartbeatJob(): Job = launch(
            block = CovHeartbeatJob(this@BacnetIpAddressSpace, this@CovModel)
        )

        /**
         * Renewal runs at three quarters of the lifetime; for example a lifetime of 300 seconds
         * gives 300 × 1000 × 0.75 = 225000 ms, leaving a margin before the device lets the
         * subscription lapse.
         */
        internal fun CoroutineScope.launchRenewalJob(objectId: ObjectIdentifier, immediate: Boolean): Job {
            val delay = (bacnetConfig.cov.subscriptionLifetime * 1000 * 0.75).toLong()

            return launch(
                block = CovRenewalJob(
                    this@CovModel, immediate, delay, objectId, this@BacnetIpAddressSpace
                )
            )
        }

        /**
         * Each sampler gets the fragment's scope and the module's shared tick manager.
         */
        private fun newSampledDataItem(item: DataItem, node: UaVariableNode): SampledDataItem {
            val scope = coroutineScope
            val tickManager = OpcUaModule.tickManager

            return NodeValueSampledDataItem(node, item, scope, tickManager)
        }
    }

    /**
     * Messages the CoV actor handles in arrival order.
     */
    internal sealed class Message {
        /**
         * Carries any suspending action that must run on the actor, such as adding or removing
         * subscriptions.
         */
        data class Execute(val function: suspend () -> Unit) : Message()
        /**
         * The default callback channel is created anew for each shutdown message and has no
         * buffer, so the actor's send waits until the caller receives.
         */
        data class Shutdown(val callback: Channel<Unit> = Channel()) : Message()
    }

    //region Sampling

    data class CovKey(val objectId: ObjectIdentifier, val propertyId: PropertyIdentifier)
}
