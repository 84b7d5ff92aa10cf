/*
 * Publishes an IEC 61850 device's data model as OPC UA nodes and serves OPC UA reads, writes and
 * polled subscriptions against them. At startup a device folder with Reports and Model subfolders
 * is added; when the device client first reports the server up, the model is walked and each
 * logical device, logical node, data object, control and data attribute becomes a node whose id is
 * derived from its model address, with report controls filed as folders under Reports. Reads and
 * writes run as coroutines on this space's own supervised scope while the calling thread blocks
 * until the results are ready. Device data attribute values go to the device through a shared
 * request executor, and other attributes are answered from the local nodes. Data items are handed
 * to a polling subscription model and tracked so that shutdown can mark their quality.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import com.google.common.collect.Maps
import com.google.common.collect.Sets
import com.garvozo.ignition.drivers.iec61850.DataAttributeVariableNode
import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.garvozo.ignition.drivers.iec61850.ktx.awaitModelReady
import com.garvozo.ignition.drivers.iec61850.ktx.getAddress
import com.garvozo.ignition.drivers.iec61850.ktx.getNearestDataObjectOrReportControlParent
import com.garvozo.ignition.drivers.iec61850.ktx.traverseWithDepth
import com.garvozo.ignition.drivers.iec61850.requests.Iec61850ReadItem
import com.garvozo.ignition.drivers.iec61850.requests.Iec61850WriteItem
import com.garvozo.ignition.drivers.iec61850.requests.ReadRequest
import com.garvozo.ignition.drivers.iec61850.requests.WriteRequest
import com.garvozo.ignition.gateway.opcua.drivers.PendingReadItem
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor
import com.weldarex.iec61850.ConnectionStatus
import com.weldarex.iec61850.Control
import com.weldarex.iec61850.DataAttribute
import com.weldarex.iec61850.DataObject
import com.weldarex.iec61850.LogicalDevice
import com.weldarex.iec61850.LogicalNode
import com.weldarex.iec61850.Node
import com.weldarex.iec61850.ReportControl

import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AddressSpace.ReadContext
import org.eclipse.milo.opcua.sdk.server.AddressSpace.WriteContext
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.AttributeReader
import org.eclipse.milo.opcua.sdk.server.AttributeWriter
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * An [AddressSpaceFragment] that provides machine data provided by an IEC61850 model.
 *
 * Data is read and written by encoding OPC UA [ReadValueId]s and [WriteValue]s into [ReadRequest]s
 * and [WriteRequest]s, respectively.
 */
class ModelAddressSpace(
    internal val device: Iec61850Device
) : ManagedAddressSpaceFragmentWithLifecycle(device.context.server, device) {

    internal val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Parent job of every coroutine this space launches; being a SupervisorJob, a failing read,
     * write or model build does not cancel its siblings or the scope.
     */
    internal val supervisor: CompletableJob = SupervisorJob()

    /**
     * Scope for read, write and model-building coroutines, run on the Default dispatcher so the
     * blocking callers in read and write do not run the work themselves.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(supervisor + Dispatchers.Default)

    /**
     * Claims for this fragment exactly the node ids currently registered in its node manager, so
     * the filter follows nodes as the model build adds them.
     */
    private val simpleFilter: SimpleAddressSpaceFilter = SimpleAddressSpaceFilter.create { id ->
        nodeManager.containsNode(id)
    }

    /**
     * Maps each data attribute's OPC UA node, whether struct object node or leaf variable node,
     * back to the model node it was built from.
     */
    internal val nodes: ConcurrentMap<UaNode, Node> = Maps.newConcurrentMap()

    /**
     * Polls the data items of OPC UA subscriptions by reading them back through this space's read
     * method.
     */
    private val pollingModel = SubscriptionModel(device.context.server, this)

    /**
     * Concurrent because subscription callbacks add and remove items while shutdown iterates over
     * the set.
     */
    private val polledDataItems: MutableSet<DataItem> = Sets.newConcurrentHashSet()

    /**
     * Runs the read and write requests built below on this space's coroutine scope.
     */
    internal val requestExecutor = RequestExecutor(coroutineScope, 1)

    /**
     * Assigned only by the startup task below; report control folders attach to it, so it must be
     * set before the model is built.
     */
    private lateinit var reportsFolder: UaFolderNode

    /**
     * Assigned only by the startup task below; logical device nodes attach to it.
     */
    private lateinit var modelFolder: UaFolderNode

    init {
        // Registers the model builder, the polling model, the folder-creating startup task, the
        // request executor lifecycle and the shutdown task with this fragment's lifecycle manager.
        lifecycleManager.apply {
            addLifecycle(ModelNodeBuilder())
            addLifecycle(pollingModel)

            addStartupTask {
                // Root folder for this device, shown as the device name in brackets; its node id
                // is built from an empty path.
                val deviceFolderNode = UaFolderNode(
                    nodeContext,
                    device.context.nodeId(""),
                    device.context.qualifiedName("[${device.context.name}]"),
                    LocalizedText("[${device.context.name}]")
                )

                // The inverse Organizes reference hangs the device folder under the context's root
                // node without modifying that node.
                deviceFolderNode.addReference(
                    Reference(
                        deviceFolderNode.nodeId,
                        Identifiers.Organizes,
                        device.context.rootNodeId.expanded(),
                        Reference.Direction.INVERSE,
                    )
                )

                nodeManager.addNode(deviceFolderNode)

                // Report control folders added during the model build are organized under this
                // folder, not under the model tree.
                reportsFolder = UaFolderNode(
                    nodeContext,
                    device.context.nodeId("Reports"),
                    device.context.qualifiedName("Reports"),
                    LocalizedText("Reports")
                )

                reportsFolder.addReference(
                    Reference(
                        reportsFolder.nodeId,
                        Identifiers.Organizes,
                        deviceFolderNode.nodeId.expanded(),
                        Reference.Direction.INVERSE,
                    )
                )

                nodeManager.addNode(reportsFolder)

                // Logical device nodes attach under this folder through HasComponent references.
                modelFolder = UaFolderNode(
                    nodeContext,
                    device.context.nodeId("Model"),
                    device.context.qualifiedName("Model"),
                    LocalizedText("Model")
                )

                modelFolder.addReference(
                    Reference(
                        modelFolder.nodeId,
                        Identifiers.Organizes,
                        deviceFolderNode.nodeId.expanded(),
                        Reference.Direction.INVERSE,
                    )
                )

                nodeManager.addNode(modelFolder)
            }

            addLifecycle(RequestExecutorLifecycle(this@ModelAddressSpace))

            addShutdownTask {
                // Marks each polled item Uncertain_LastUsableValue, so subscribers keep the last
                // value but can see it is no longer being refreshed.
                polledDataItems.forEach { dataItem ->
                    dataItem.setQuality(StatusCode(StatusCodes.Uncertain_LastUsableValue))
                }

                // Blocks the shutdown thread until the supervisor cancellation block finishes, so
                // shutdown returns only after it has run.
                runBlocking(block = ModelAddressSpaceSupervisorCancellation(this@ModelAddressSpace))
            }
        }
    }

    override fun getFilter(): AddressSpaceFilter {
        return simpleFilter
    }

    /**
     * The read and ReadValuesAwaiter blocks run in order, so the returned list is whatever
     * ReadValuesTask produces, awaited on the calling thread.
     */
    override fun read(
        context: ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>
    ): List<DataValue> {
        // The values are read on the space's scope and the calling thread waits for them; the
        // handler logs any exception that escapes the block.
        val values = coroutineScope.async(
            ReadExceptionHandler(this),
            block = ReadValuesTask(readValueIds, this, context, maxAge, timestamps)
        )

        return runBlocking(block = ReadValuesAwaiter(values))
    }

    /**
     * Serves attributes held on local nodes, returning one DataValue per target in the same order
     * as the targets.
     */
    internal fun readLocalAttributes(
        context: ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readTargets: List<ReadTarget.LocalAttribute>
    ): List<DataValue> {

        return readTargets.map { (readValueId, node) ->
            node?.let {
                // The index range and data encoding requested by the client are passed through, so
                // array slices and encodings are resolved by the attribute reader.
                AttributeReader.readAttribute(
                    context,
                    it,
                    readValueId.attributeId,
                    timestamps,
                    readValueId.indexRange,
                    readValueId.dataEncoding
                )
            } ?: DataValue(StatusCodes.Bad_AttributeIdInvalid)
        }
    }

    /**
     * Reads device values in batches and returns one DataValue per target, in target order,
     * because results are collected from the ungrouped readItems list.
     */
    internal suspend fun readDeviceDataAttributes(
        context: ReadContext,
        maxAge: Double,
        timestampsToReturn: TimestampsToReturn,
        readTargets: List<ReadTarget.DeviceDataAttributeValue>
    ): List<DataValue> {

        val readItems = readTargets.map { (readValueId, variableNode, dataAttribute) ->
            Iec61850ReadItem(readValueId, variableNode, dataAttribute)
        }

        // group by the nearest data object or report control (or the logical node) so each group is one request
        val requests = readItems.groupBy {
            // NodeKey compares addresses, so distinct Node objects with the same address fall into
            // one group; for example two attributes whose nearest data object has the same address
            // produce a single ReadRequest holding both items.
            NodeKey(it.address.getNearestDataObjectOrReportControlParent() ?: it.address.GetLogicalNode())
        }.map { (key, readItems) ->
            ReadRequest(
                device,
                key.node,
                readItems,
                timestampsToReturn
            )
        }

        logger.debug("Grouped read for ${readTargets.size} nodes into ${requests.size} requests")

        // Each item's result is read only after execute returns, so this relies on execute having
        // completed every item it was given.
        requestExecutor.execute(requests)

        // A failed item becomes a DataValue with a null value, the item's error status, no source
        // timestamp and the current server time.
        return readItems.map { readItem ->
            when (val result = readItem.result.get()) {
                is PendingReadItem.ReadResult.Failure -> DataValue(
                    Variant.NULL_VALUE,
                    result.error,
                    null,
                    DateTime.now()
                )
                is PendingReadItem.ReadResult.Success -> result.value
            }
        }
    }

    override fun write(context: WriteContext, writeValues: List<WriteValue>): List<StatusCode> {
        // Mirrors read: WriteValuesTask runs on the space's scope and WriteResultsAwaiter blocks
        // the caller until it yields one status per write value.
        val results = coroutineScope.async(
            WriteExceptionHandler(CoroutineExceptionHandler.Key, this),
            block = WriteValuesTask(writeValues, this, context)
        )

        return runBlocking(block = WriteResultsAwaiter(results))
    }

    /**
     * Writes attributes held on local nodes, returning one StatusCode per target in target order.
     */
    internal fun writeLocalAttributes(
        context: WriteContext,
        targets: List<WriteTarget.LocalAttribute>
    ): List<StatusCode> {
        return targets.map { (writeValue, node) ->
            when {
                // A target with no node gets Bad_AttributeIdInvalid, the same status the local
                // read path returns.
                node == null -> StatusCode(StatusCodes.Bad_AttributeIdInvalid)
                else -> {
                    try {
                        AttributeWriter.writeAttribute(
                            context,
                            node,
                            writeValue.attributeId,
                            writeValue.value,
                            writeValue.indexRange
                        )
                    } catch (t: UaException) {
                        // A rejected write becomes that entry's status instead of failing the
                        // whole batch.
                        t.statusCode
                    }
                }
            }
        }
    }

    /**
     * Unlike reads, writes are not grouped; each item becomes its own WriteRequest addressed to
     * that item's address.
     */
    internal suspend fun writeDeviceDataAttributes(
        targets: List<WriteTarget.DeviceDataAttributeValue>
    ): List<StatusCode> {

        val writeItems = targets.map { (writeValue, variableNode) ->
            Iec61850WriteItem(
                writeValue,
                variableNode,
                variableNode.dataAttribute
            )
        }

        val writeRequests = writeItems.map {
            WriteRequest(
                device,
                it.address,
                it
            )
        }

        requestExecutor.execute(writeRequests)

        // Statuses are taken from the items after execute returns, in the same order as the
        // targets.
        return writeItems.map { it.result.get() }
    }

    /**
     * Created items are handed to the polling model and also tracked so that the shutdown task can
     * set their quality.
     */
    override fun onDataItemsCreated(dataItems: List<DataItem>) {
        pollingModel.onDataItemsCreated(dataItems)
        polledDataItems += dataItems
    }

    /**
     * Modified items stay in polledDataItems; only the polling model needs to know about the
     * change.
     */
    override fun onDataItemsModified(dataItems: List<DataItem>) {
        pollingModel.onDataItemsModified(dataItems)
    }

    /**
     * Removes items from both the polling model and the tracked set, so shutdown only touches live
     * items.
     */
    override fun onDataItemsDeleted(dataItems: List<DataItem>) {
        pollingModel.onDataItemsDeleted(dataItems)
        polledDataItems -= dataItems
    }

    override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
        pollingModel.onMonitoringModeChanged(monitoredItems)
    }

    /**
     * Listens to the device client's connection events and turns the device model into OPC UA
     * nodes on the first successful connection.
     */
    inner class ModelNodeBuilder : Iec61850Device.ClientEventBus.ClientEventListener, Lifecycle {

        /**
         * Becomes true on the first Status_ServerUP, so the model is built at most once for the
         * life of this builder, even across reconnects.
         */
        private val initialConnect = AtomicBoolean(false)

        override fun startup() {
            device.clientEventBus.addClientEventListener(this)
        }

        override fun shutdown() {
            device.clientEventBus.removeClientEventListener(this)
        }

        override fun onClientConnectionStatus(connectionStatus: ConnectionStatus) {
            // compareAndSet lets only one of several concurrent ServerUP events start the build.
            if (connectionStatus == ConnectionStatus.Status_ServerUP && initialConnect.compareAndSet(false, true)) {
                coroutineScope.launch(
                    block = BuildModelNodesTask(
                        this,
                        this@ModelAddressSpace
                    )
                )
            }
        }

        /**
         * Waits for the client model to be ready, then visits it depth by depth; any failure is
         * logged and the nodes added before it remain.
         */
        internal suspend fun buildModelNodes() {
            try {
                val model = device.client.Model()

                model.awaitModelReady()

                val baseNode = device.client.Model()

                baseNode.traverseWithDepth(ModelNodeVisitor(
                    this@ModelAddressSpace,
                    this
                ))
            } catch (t: Throwable) {
                logger.error("Error building model", t)
            }
        }

        /**
         * Logical devices are the only model nodes attached directly to the Model folder.
         */
        internal fun addLogicalDevice(modelNode: LogicalDevice) {
            val node: UaNode = buildUaObjectNode(modelNode).apply {
                addReference(
                    Reference(
                        nodeId,
                        Identifiers.HasComponent,
                        modelFolder.nodeId.expanded(),
                        Reference.Direction.INVERSE
                    )
                )
            }
        }

        /**
         * The parent's node id is recomputed from its address, so the parent needs no lookup, and
         * it resolves to a real node when the parent was added earlier in the traversal.
         */
        internal fun addLogicalNode(modelNode: LogicalNode) {
            val node: UaNode = buildUaObjectNode(modelNode).apply {
                addReference(
                    Reference(
                        nodeId,
                        Identifiers.HasComponent,
                        getNodeId(modelNode.GetParent()).expanded(),
                        Reference.Direction.INVERSE
                    )
                )
            }
        }

        internal fun addDataObject(modelNode: DataObject) {
            val node: UaNode = buildUaObjectNode(modelNode).apply {
                addReference(
                    Reference(
                        nodeId,
                        Identifiers.HasComponent,
                        getNodeId(modelNode.GetParent()).expanded(),
                        Reference.Direction.INVERSE
                    )
                )
            }
        }

        /**
         * Report controls become folders organized under Reports, so they do not appear under
         * their parent in the Model tree.
         */
        internal fun addReportControl(reportControlNode: ReportControl) {
            // The folder's id still comes from the report control's model address, so it stays
            // unique and stable across builds.
            val reportControlFolder = UaFolderNode(
                nodeContext,
                getNodeId(reportControlNode),
                device.context.qualifiedName(reportControlNode.GetName()),
                LocalizedText(reportControlNode.GetName())
            )

            reportControlFolder.addReference(
                Reference(
                    reportControlFolder.nodeId,
                    Identifiers.Organizes,
                    reportsFolder.nodeId.expanded(),
                    Reference.Direction.INVERSE,
                )
            )

            nodeManager.addNode(reportControlFolder)
        }

        internal fun addNonReportControl(modelNode: Control) {
            val node: UaNode = buildUaObjectNode(modelNode).apply {
                addReference(
                    Reference(
                        nodeId,
                        Identifiers.HasComponent,
                        getNodeId(modelNode.GetParent()).expanded(),
                        Reference.Direction.INVERSE
                    )
                )
            }
        }

        /**
         * Returns the node it creates so the caller can use it; both branches also record it in
         * nodes for lookup by OPC UA node.
         */
        internal fun addDataAttribute(modelNode: DataAttribute): UaNode {
            return when {
                // A struct attribute becomes an object node, so its member attributes can attach
                // beneath it by address.
                modelNode.IsStruct() -> {
                    logger.debug("Building struct attribute: ${modelNode.getAddress()}")

                    // if data attribute is a struct, we model it as an object node
                    buildUaObjectNode(modelNode).apply {
                        addReference(
                            Reference(
                                nodeId,
                                Identifiers.HasComponent,
                                getNodeId(modelNode.GetParent()).expanded(),
                                Reference.Direction.INVERSE
                            )
                        )

                        nodes.put(this, modelNode)
                    }
                }
                else -> {
                    // A leaf attribute becomes a variable node; this node is not built by
                    // buildUaObjectNode, so it is added to the node manager explicitly.
                    DataAttributeVariableNode(device.context, nodeContext, modelNode).apply {
                        addReference(
                            Reference(
                                nodeId,
                                Identifiers.HasComponent,
                                getNodeId(modelNode.GetParent()).expanded(),
                                Reference.Direction.INVERSE
                            )
                        )

                        nodeManager.addNode(this)
                        nodes.put(this, modelNode)
                    }
                }
            }
        }

        /**
         * Shared by all object-node cases; name and display name come from the model node's name,
         * and the id comes from its address.
         */
        private fun buildUaObjectNode(modelNode: Node): UaObjectNode {
            return UaObjectNode.build(nodeContext) {
                it.nodeId = getNodeId(modelNode)
                it.browseName = device.context.qualifiedName(modelNode.GetName())
                it.displayName = LocalizedText.english(modelNode.GetName())
                it.setTypeDefinition(Identifiers.BaseObjectType)
                // buildAndAdd also registers the node with the node manager, which is why callers
                // of this method do not call addNode themselves.
                it.buildAndAdd()
            }
        }

        /**
         * The same model address always yields the same NodeId, which lets children link to a
         * parent by recomputing the parent's id.
         */
        private fun getNodeId(node: Node): NodeId {
            return device.context.nodeId(node.getAddress())
        }
    }

    /**
     * Grouping key that makes two model nodes equal when their addresses match, regardless of
     * object identity.
     */
    private class NodeKey(val node: Node) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (javaClass != other?.javaClass) return false

            if (node.getAddress() != (other as NodeKey).node.getAddress()) return false

            return true
        }

        /**
         * Hashes the address so the hash agrees with equals.
         */
        override fun hashCode(): Int {
            return node.getAddress().hashCode()
        }
    }

    /**
     * What a single read entry resolves to: an attribute served from a local node, or the value of
     * a device data attribute read from the device.
     */
    sealed class ReadTarget {
        /**
         * A null node means the requested node is absent, and it is answered with
         * Bad_AttributeIdInvalid.
         */
        data class LocalAttribute(
            val readValueId: ReadValueId,
            val node: UaNode?
        ) : ReadTarget()

        data class DeviceDataAttributeValue(
            val readValueId: ReadValueId,
            val variableNode: UaVariableNode,
            val dataAttribute: DataAttribute
        ) : ReadTarget()
    }

    /**
     * What a single write entry resolves to: an attribute written on a local node, or a device
     * data attribute value sent to the device.
     */
    sealed class WriteTarget {
        data class LocalAttribute(
            val writeValue: WriteValue,
            val node: UaNode?
        ) : WriteTarget()

        /**
         * Holds the variable node itself because the write path takes the target data attribute
         * from it.
         */
        data class DeviceDataAttributeValue(
            val writeValue: WriteValue,
            val variableNode: DataAttributeVariableNode
        ) : WriteTarget()
    }
}
