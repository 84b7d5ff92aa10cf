/*
 * Publishes the tags of one FINS device as an OPC UA address space fragment, and routes every node
 * id that the node manager holds or that parses as a FINS address to this code. Value reads and
 * writes become PendingReadItem or PendingWriteItem objects. The device optimizers group these
 * into Requests, which are wrapped with timing diagnostics and offered to the device request
 * executor. Callers suspend until all of those requests finish, then collect results in input
 * order. Other attributes are read from built nodes or derived from the parsed address. Monitored
 * items are split by attribute: Value items go to scheduled device sampling, and the rest to
 * periodic attribute reads.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import com.google.common.collect.Maps
import com.garvozo.ignition.drivers.omron.fins.FinsDevice
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddressParser
import com.garvozo.ignition.drivers.omron.fins.address.FinsArrayAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsScalarAddress
import com.garvozo.ignition.drivers.omron.fins.address.toOpcUaDataType
import com.garvozo.ignition.drivers.omron.fins.util.isFinsAddress
import com.garvozo.ignition.drivers.omron.fins.util.parseFinsAddress
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.drivers.DeviceReadItem
import com.garvozo.ignition.gateway.opcua.drivers.DeviceSubscriptionItem
import com.garvozo.ignition.gateway.opcua.drivers.DeviceWriteItem
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.garvozo.ignition.gateway.opcua.drivers.requests.ScheduledRequest
import com.garvozo.ignition.gateway.opcua.drivers.requests.scheduled
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingGroup
import com.garvozo.ignition.gateway.opcua.util.SampledDataItem
import com.garvozo.ignition.gateway.opcua.util.TickManager
import java.time.Duration
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.core.NumericRange
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.AttributeReader
import org.eclipse.milo.opcua.sdk.server.AttributeWriter
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.AddressSpace.ReadContext
import org.eclipse.milo.opcua.sdk.server.AddressSpace.WriteContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * One instance serves one device; its shutdown task must run before the coroutine scope is
 * abandoned, because request and sampling coroutines live in that scope.
 */
class FinsDeviceAddressSpace(
    server: OpcUaServer,
    internal val device: FinsDevice,
) : ManagedAddressSpaceFragmentWithLifecycle(server, device) {
    internal val logger: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * A SupervisorJob keeps a failing request coroutine from cancelling its siblings; it is
     * cancelled only by the shutdown task.
     */
    internal val supervisor: CompletableJob = SupervisorJob()
    /**
     * Parent scope for every request launched by execute and for attribute sampling, so cancelling
     * the supervisor stops both.
     */
    private val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)
    /**
     * Also accepting ids that merely parse as FINS addresses lets clients read and write addresses
     * that were never built as tag nodes.
     */
    private val simpleFilter = SimpleAddressSpaceFilter.create { nodeManager.containsNode(it) || it.isFinsAddress() }
    private val subscriptionManager = FinsSubscriptionManager()
    /**
     * Shares the module-wide tick manager, which drives the periodic sampling of non-Value
     * attributes.
     */
    private val attributeSubscriptionManager =
        FinsAttributeSubscriptionManager(coroutineScope, OpcUaModule.tickManager)

    override fun getFilter(): AddressSpaceFilter = simpleFilter

    init {
        // Attribute samplers are shut down before the supervisor is cancelled, and runBlocking
        // holds the shutdown task until the CancelSupervisor block returns.
        lifecycleManager.addShutdownTask {
            attributeSubscriptionManager.shutdown()
            runBlocking(block = CancelSupervisor(this@FinsDeviceAddressSpace))
        }
    }

    /**
     * Blocks the server's calling thread until the GroupedRead block, given the read arguments and
     * this address space, returns its list.
     */
    override fun read(
        context: ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>,
    ): List<DataValue> = runBlocking(
        block = GroupedRead(readValueIds, context, this, maxAge, timestamps),
    )

    /**
     * Extension on a nullable AttributeId, so an id the server does not recognise still yields a
     * ReadMapper, bound to this address space.
     */
    internal fun AttributeId?.readMapper(
        context: ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
    ) = ReadMapper(this, this@FinsDeviceAddressSpace, context, maxAge, timestamps)

    /**
     * Produces exactly one DataValue per ReadValueId, in the same order as the input, whatever
     * grouping the optimizer chooses.
     */
    internal suspend fun readValues(
        context: ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>,
    ): List<DataValue> {
        // The optimizer only sees the items; results come back through setValue or setError on
        // each PendingReadItem while its request runs.
        val readItems = readValueIds.map { PendingReadItem(it) }
        device.readOptimizer.optimize(readItems)
            .map { it.withAdhocTimingDiagnostics() }
            .also { execute(it) }

        // Runs after execute has joined every request, so each item's AtomicReference is expected
        // to hold its final ReadResult here.
        return readItems.map { item ->
            when (val r = item.result.get()) {
                is ReadResult.Success -> DataValue.newValue()
                    .setValue(Variant(r.value))
                    .applyTimestamps(AttributeId.Value, timestamps)
                    .build()

                is ReadResult.Failure -> DataValue(r.error)
            }
        }
    }

    /**
     * Resolution order per id: an attribute of a node in the node manager, then a value derived
     * from the FINS address, then Bad_NodeIdUnknown.
     */
    internal fun readNonValues(
        context: ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>,
    ): List<DataValue> = readValueIds.map { readValueId ->
        val node = nodeManager[readValueId.nodeId]

        (
            node?.let {
                // Index range and data encoding are passed through only for built nodes; derived
                // attributes ignore them.
                AttributeReader.readAttribute(
                    context,
                    it,
                    readValueId.attributeId,
                    timestamps,
                    readValueId.indexRange,
                    readValueId.dataEncoding,
                )
            } ?: readNonValueAttribute(timestamps, readValueId) ?: DataValue(StatusCodes.Bad_NodeIdUnknown)
            ).also {
            // Checking the level first skips the string formatting when debug logging is off.
            if (logger.isDebugEnabled) {
                logger.debug(
                    "Read %s from attribute %s of %s".format(
                        it,
                        AttributeId.from(readValueId.attributeId).map { id -> id.toString() }.orElse("unknown"),
                        readValueId.nodeId,
                    ),
                )
            }
        }
    }

    /**
     * Answers attribute reads for FINS addresses that have no built node, using only the parsed
     * address and fixed values.
     */
    private fun readNonValueAttribute(
        timestamps: TimestampsToReturn,
        readValueId: ReadValueId,
    ): DataValue? {
        val attributeId: AttributeId? = AttributeId.from(readValueId.attributeId).orElse(null)
        // Value reads go through readValues, so this path must never receive them; the check only
        // runs when JVM assertions are enabled.
        assert(attributeId != AttributeId.Value)
        val address = readValueId.nodeId.parseFinsAddress()

        return try {
            val value: Any? = when (attributeId) {
                AttributeId.NodeId -> readValueId.nodeId
                AttributeId.NodeClass -> NodeClass.Variable
                // Browse and display names both use the address's string form, so a derived node
                // is named after its address.
                AttributeId.BrowseName -> device.context.qualifiedName(readValueId.nodeId.parseFinsAddress().toString())
                AttributeId.DisplayName -> LocalizedText.english(readValueId.nodeId.parseFinsAddress().toString())
                AttributeId.Description -> LocalizedText.NULL_VALUE
                // Zero masks report that no attribute of a derived node is writable.
                AttributeId.WriteMask, AttributeId.UserWriteMask -> uint(0)
                AttributeId.DataType -> address.dataType.toOpcUaDataType().nodeId
                // 0 = one or more dimensions, -1 = scalar
                AttributeId.ValueRank -> if (address is FinsArrayAddress) 0 else -1
                // Each address dimension becomes one UInteger; a scalar address reports null
                // dimensions.
                AttributeId.ArrayDimensions -> if (address is FinsArrayAddress) {
                    address.dimensions.map { uint(it.toInt()) }.toTypedArray()
                } else {
                    null
                }

                AttributeId.AccessLevel -> AccessLevel.toValue(AccessLevel.READ_WRITE)
                AttributeId.UserAccessLevel -> AccessLevel.toValue(AccessLevel.READ_WRITE)
                // Reports the server's configured minimum supported sample rate rather than a
                // per-device value.
                AttributeId.MinimumSamplingInterval -> server.config.limits.minSupportedSampleRate
                AttributeId.Historizing -> false
                else -> throw UaException(StatusCodes.Bad_AttributeIdInvalid)
            }
            // A null value, such as scalar ArrayDimensions, becomes a null Variant with good
            // status.
            DataValue(Variant(value))
        } catch (e: UaException) {
            DataValue(e.statusCode)
        }.let { dataValue ->
            // An attribute id that is not known gets no timestamps.
            if (attributeId == null) dataValue else dataValue.copy { it.applyTimestamps(attributeId, timestamps) }
        }
    }

    /**
     * Same pattern as read: blocks until the GroupedWrite block returns one status per WriteValue.
     */
    override fun write(
        context: WriteContext,
        writeValues: List<WriteValue>,
    ): List<StatusCode> = runBlocking(block = GroupedWrite(writeValues, context, this))

    internal fun AttributeId?.writeMapper(
        context: WriteContext,
    ) = WriteMapper(this, this@FinsDeviceAddressSpace, context)

    /**
     * Example: three writes whose second has range "0:1" send two items to the optimizer, and the
     * returned list still holds three statuses, the second being the preset code.
     */
    internal suspend fun writeValues(
        context: WriteContext,
        writeValues: List<WriteValue>,
    ): List<StatusCode> {
        val writeItems = writeValues.map { writeValue ->
            PendingWriteItem(writeValue).also {
                // writes with an index range are rejected and not sent to the device
                if (!writeValue.indexRange.isNullOrEmpty()) {
                    // This status is set before optimization and is never overwritten, because the
                    // item is filtered out below.
                    it.setStatus(StatusCode(0x803D0000L))
                }
            }
        }

        // The filter must repeat the index range test; otherwise a ranged write would be sent to
        // the device and its preset status replaced.
        val optimized: List<Request> = device.writeOptimizer
            .optimize(writeItems.filter { it.writeValue.indexRange.isNullOrEmpty() })
            .map { it.withAdhocTimingDiagnostics() }

        execute(optimized)

        return writeItems.map { it.result.get() }
    }

    /**
     * Only nodes held by the node manager accept attribute writes; a FINS address without a built
     * node gets Bad_NodeIdUnknown.
     */
    internal fun writeNonValues(
        context: WriteContext,
        writeValues: List<WriteValue>,
    ): List<StatusCode> = writeValues.map { writeValue ->
        val node = nodeManager[writeValue.nodeId]

        try {
            node?.let {
                AttributeWriter.writeAttribute(
                    context,
                    it,
                    writeValue.attributeId,
                    writeValue.value,
                    writeValue.indexRange,
                )
            } ?: StatusCode(StatusCodes.Bad_NodeIdUnknown)
        } catch (e: UaException) {
            // A failure from AttributeWriter becomes that item's status, so one bad write does not
            // abort the rest of the batch.
            e.statusCode
        }.also {
            if (logger.isDebugEnabled) {
                logger.debug(
                    "Wrote %s to %s attribute of %s".format(
                        writeValue.value,
                        AttributeId.from(writeValue.attributeId).map { id -> id.toString() }.orElse("unknown"),
                        writeValue.nodeId,
                    ),
                )
            }
        }
    }

    /**
     * Created, modified and deleted items and monitoring mode changes all follow the same split:
     * Value items go to device sampling, others to attribute sampling.
     */
    override fun onDataItemsCreated(dataItems: List<DataItem>) {
        separateValueIds(
            dataItems,
            CreateValueDataItems(subscriptionManager),
            CreateAttributeDataItems(attributeSubscriptionManager),
        )
    }

    override fun onDataItemsModified(dataItems: List<DataItem>) {
        separateValueIds(
            dataItems,
            ModifyValueDataItems(subscriptionManager),
            ModifyAttributeDataItems(attributeSubscriptionManager),
        )
    }

    override fun onDataItemsDeleted(dataItems: List<DataItem>) {
        separateValueIds(
            dataItems,
            DeleteValueDataItems(subscriptionManager),
            DeleteAttributeDataItems(attributeSubscriptionManager),
        )
    }

    override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
        separateValueIds(
            monitoredItems,
            SetValueMonitoringMode(subscriptionManager),
            SetAttributeMonitoringMode(attributeSubscriptionManager),
        )
    }

    /**
     * Example: items for Value, DisplayName and Value give the value callback two items and the
     * other callback one; a callback whose group would be empty is not invoked.
     */
    private fun <T : MonitoredItem> separateValueIds(
        items: List<T>,
        onValueItems: (List<T>) -> Unit,
        onNonValueItems: (List<T>) -> Unit,
    ) {
        items.groupBy {
            // Compares the raw attribute id with the Value uid, so unrecognised ids count as
            // non-value items.
            it.readValueId.attributeId == AttributeId.Value.uid()
        }.forEach { (isValue, group) ->
            when (isValue) {
                true -> onValueItems(group)
                else -> onNonValueItems(group)
            }
        }
    }

    /**
     * Requests run concurrently as children of the supervisor scope rather than the caller's, and
     * the caller suspends until every one has been joined.
     */
    private suspend fun execute(requests: List<Request>) {
        requests.map {
            coroutineScope.launch {
                execute(it)
            }
        }.forEach { it.join() }
    }

    /**
     * Suspends until the continuation, handed to the device request executor together with the
     * request, is resumed.
     */
    private suspend fun execute(request: Request) = suspendCoroutine<Unit> { c ->
        device.requestExecutor.offer(ContinuationRequest(request, c))
    }

    /**
     * Separates a successful read, whose value may be null, from a failure that carries only a
     * status code.
     */
    private sealed class ReadResult {
        data class Success(val value: Any?) : ReadResult()

        data class Failure(val error: StatusCode) : ReadResult()
    }

    /**
     * Parses its FINS address from the node id at construction, so the optimizer can group items
     * by address.
     */
    private inner class PendingReadItem(
        override val readValueId: ReadValueId,
    ) : DeviceReadItem<FinsAddress, Any?> {
        /**
         * Set by whichever coroutine runs the request and read after the join; the last value set
         * wins.
         */
        internal val result: AtomicReference<ReadResult> = AtomicReference()

        override val address: FinsAddress = readValueId.nodeId.parseFinsAddress()

        override fun setValue(value: Any?) {
            // A range is applied only to array addresses. Example: range "2:4" on a ten-element
            // array yields elements 2, 3 and 4. A scalar address ignores any range and returns the
            // whole value.
            if (address is FinsArrayAddress && !readValueId.indexRange.isNullOrEmpty()) {
                try {
                    val range = NumericRange.parse(readValueId.indexRange)
                    val valueAtRange = NumericRange.readFromValueAtRange(Variant(value), range)
                    result.set(ReadResult.Success(valueAtRange))
                } catch (ex: Throwable) {
                    // A malformed range or one outside the array ends as Bad_InternalError through
                    // setError, never as an exception to the caller.
                    logger.error("Unexpected error applying range \"${readValueId.indexRange}\" to $value", ex)
                    setError(StatusCode(StatusCodes.Bad_InternalError))
                }
            } else {
                result.set(ReadResult.Success(value))
            }
        }

        override fun setError(error: StatusCode) {
            result.set(ReadResult.Failure(error))
        }
    }

    /**
     * Holds one write's final status; ranged writes receive theirs before the optimizer runs.
     */
    private inner class PendingWriteItem(override val writeValue: WriteValue) : DeviceWriteItem<FinsAddress> {
        internal val result: AtomicReference<StatusCode> = AtomicReference()

        override val address: FinsAddress = writeValue.nodeId.parseFinsAddress()

        override fun setStatus(status: StatusCode) {
            result.set(status)
        }
    }

    /**
     * Adds an inverse Organizes reference, so the parent organizes the tag, before registering the
     * node; an address that fails to parse adds nothing.
     */
    internal fun buildTagNode(
        parentNode: UaNode,
        tagName: String,
        tagAddress: String,
        tagDescription: String?,
    ) {
        logger.debug("Building Node '$tagName' under ${parentNode.nodeId}")

        buildVariableNode(tagName, tagAddress, tagDescription)?.let { tagNode ->
            tagNode.addReference(
                Reference(
                    tagNode.nodeId,
                    Identifiers.Organizes,
                    parentNode.nodeId.expanded(),
                    Reference.Direction.INVERSE,
                ),
            )
            // Once registered, the node is served by AttributeReader and AttributeWriter instead
            // of the derived attribute path.
            nodeManager.addNode(tagNode)
        }
    }

    private fun buildVariableNode(
        tagName: String,
        tagAddress: String,
        tagDescription: String?,
    ): UaVariableNode? {
        // The node id is built from the address text, so value reads and writes on this node reach
        // the device through the node id's parsed FINS address.
        return when (val result = FinsAddressParser.parse(tagAddress)) {
            is FinsAddressParser.ParseResult.ParseSuccess -> result.address.run {
                val dataTypeId = this.dataType.toOpcUaDataType().nodeId
                // An array gets one dimension of length 0, meaning unspecified length, to match a
                // value rank of 1.
                val arrayDimensions: Array<UInteger>? = when (this) {
                    is FinsScalarAddress -> null
                    is FinsArrayAddress -> arrayOf(uint(0))
                }
                // -1 = scalar, 1 = one dimension
                val valueRank = when (this) {
                    is FinsScalarAddress -> -1
                    is FinsArrayAddress -> 1
                }
                UaVariableNode.builder(this@FinsDeviceAddressSpace.nodeContext).apply {
                    setNodeId(device.context.nodeId(tagAddress))
                    setBrowseName(device.context.qualifiedName(tagName))
                    setDisplayName(LocalizedText(tagName))
                    // A null description leaves the builder's default in place.
                    tagDescription?.let {
                        setDescription(LocalizedText(it))
                    }
                    setAccessLevel(AccessLevel.READ_WRITE)
                    setUserAccessLevel(AccessLevel.READ_WRITE)
                    setDataType(dataTypeId)
                    setArrayDimensions(arrayDimensions)
                    setValueRank(valueRank)
                }.build()
            }

            is FinsAddressParser.ParseResult.ParseFailure -> {
                // Failures are logged and skipped, so one bad tag address does not stop the rest
                // of the tags from being built.
                logger.warn("Failed to build '$tagName' @ $tagAddress: ${result.message}")
                null
            }
        }
    }

    /**
     * Ad hoc wrapping is used for one-off reads and writes; subscription requests use the
     * scheduled form with their sampling interval.
     */
    private fun Request.withAdhocTimingDiagnostics(): Request =
        AdhocTimingRequest(this, this@FinsDeviceAddressSpace)

    private fun Request.withScheduledTimingDiagnostics(samplingInterval: Long): Request =
        ScheduledTimingRequest(this, this@FinsDeviceAddressSpace, samplingInterval)

    /**
     * Device sampling of Value items reuses the same read optimizer and the same coroutine scope
     * as one-off reads.
     */
    internal inner class FinsSubscriptionManager : AbstractSubscriptionManager<DeviceSubscriptionItem<FinsAddress, Any?>>() {
        override val coroutineScope: CoroutineScope
            get() = this@FinsDeviceAddressSpace.coroutineScope

        override fun createSubscriptionItem(dataItem: DataItem): DeviceSubscriptionItem<FinsAddress, Any?> {
            return FinsSubscriptionItem(
                dataItem,
                this@FinsDeviceAddressSpace,
            )
        }

        override fun optimize(subscriptionItems: List<DeviceSubscriptionItem<FinsAddress, Any?>>): List<Request> {
            return device.readOptimizer.optimize(subscriptionItems)
        }

        // Keys are sampling intervals in milliseconds. Example: {1000: [r1, r2], 5000: [r3]}
        // schedules three requests and announces the groups (1000, 2) and (5000, 1).
        override fun schedule(optimized: Map<Long, List<Request>>): List<ScheduledRequest> {
            val scheduled = optimized.flatMap { (samplingInterval, requests) ->
                requests.map { request ->
                    request
                        .withScheduledTimingDiagnostics(samplingInterval)
                        .scheduled(Duration.ofMillis(samplingInterval))
                }
            }

            val samplingGroups = optimized.map { (samplingInterval, requests) ->
                SamplingGroup(samplingInterval, requests.size)
            }.toSet()

            // The full set of sampling groups is sent on every schedule call, describing the
            // current grouping rather than a delta.
            device.samplingDiagnosticsBus.send(SamplingDiagnosticsEvent.SamplingGroupChange(samplingGroups))

            // Each scheduled request is offered to the executor here, and the same list is
            // returned to the caller.
            return scheduled.onEach { device.requestExecutor.offer(it) }
        }
    }

    /**
     * Maps each non-Value data item to its own sampler, which re-reads the attribute on ticks of
     * the shared tick manager.
     */
    internal inner class FinsAttributeSubscriptionManager(
        private val scope: CoroutineScope,
        private val tickManager: TickManager,
    ) {
        private val subscribedAttributes: ConcurrentMap<DataItem, SampledTagNonValue> = Maps.newConcurrentMap()

        /**
         * Each sampler is started before it is stored in the map.
         */
        fun createDataItems(dataItems: List<DataItem>) {
            dataItems.forEach { dataItem ->
                val value = SampledTagNonValue(dataItem)
                value.startup()
                subscribedAttributes[dataItem] = value
            }
        }

        /**
         * Modify, delete and monitoring mode calls ignore items that have no sampler in the map.
         */
        fun modifyDataItems(dataItems: List<DataItem>) {
            dataItems.forEach { dataItem ->
                subscribedAttributes[dataItem]?.itemModified()
            }
        }

        fun deleteDataItems(dataItems: List<DataItem>) {
            dataItems.forEach { dataItem ->
                subscribedAttributes.remove(dataItem)?.shutdown()
            }
        }

        fun setMonitoringMode(monitoredItems: List<MonitoredItem>) {
            monitoredItems.forEach { monitoredItem ->
                subscribedAttributes[monitoredItem]?.let {
                    it.monitoringModeChanged()
                }
            }
        }

        /**
         * Stops every sampler and then empties the map, so any later delete finds nothing left to
         * stop.
         */
        fun shutdown() {
            subscribedAttributes.values.forEach { it.shutdown() }
            subscribedAttributes.clear()
        }

        /**
         * Each sample reads through readNonValues with a new context that has no session and a max
         * age of 0, and takes the only element of the one-item result.
         */
        private inner class SampledTagNonValue(item: DataItem) : SampledDataItem(item, scope, tickManager) {
            override suspend fun sampleCurrentValue(currentTime: Long): DataValue {
                val context = ReadContext(this@FinsDeviceAddressSpace.server, null)

                return readNonValues(context, 0.0, item.timestampsToReturn, listOf(item.readValueId))[0]
            }
        }
    }

    companion object {
        internal val GOOD_OVERLOAD = StatusCode(StatusCodes.Good_Overload)
    }
}
