/*
 * Exposes an Omron FINS device as an OPC UA address space fragment, serving reads, writes and
 * subscriptions for nodes that are either registered in the node manager or whose node id parses
 * as a FINS address. Value reads and writes become pending items, are grouped into requests by the
 * device's read and write optimizers, and are offered to the device's request executor; the
 * results are then collected per item. Other attributes come from registered nodes or are
 * synthesized from the parsed address. Value subscriptions are scheduled per sampling interval,
 * while subscriptions to other attributes are sampled on a tick by re-reading them. All
 * asynchronous work runs in one supervised coroutine scope that is cancelled at shutdown.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import com.google.common.collect.Maps
import com.garvozo.ignition.drivers.omron.fins.FinsDevice
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsAddressParser
import com.garvozo.ignition.drivers.omron.fins.address.FinsArrayAddress
import com.garvozo.ignition.drivers.omron.fins.address.FinsScalarAddress
import com.garvozo.ignition.drivers.omron.fins.address.toBuiltinDataType
import com.garvozo.ignition.drivers.omron.fins.util.isFinsAddress
import com.garvozo.ignition.drivers.omron.fins.util.parseFinsAddress
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.drivers.DeviceReadItem
import com.garvozo.ignition.gateway.opcua.drivers.DeviceSubscriptionItem
import com.garvozo.ignition.gateway.opcua.drivers.DeviceWriteItem
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.garvozo.ignition.gateway.opcua.drivers.requests.ScheduledRequest
import com.garvozo.ignition.gateway.opcua.drivers.requests.scheduled
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsEvent
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingGroup
import com.garvozo.ignition.gateway.opcua.util.SampledDataItem
import com.garvozo.ignition.gateway.opcua.util.TickManager

import java.time.Duration
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.core.NumericRange
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.api.ServiceOperationContext
import org.eclipse.milo.opcua.sdk.server.api.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices.ReadContext
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices.WriteContext
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext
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
 * Address space fragment for one FINS device, with a lifecycle whose shutdown stops sampling and
 * cancels the shared coroutine scope.
 */
class FinsDeviceAddressSpace(
    server: OpcUaServer,
    internal val device: FinsDevice
) : ManagedAddressSpaceFragmentWithLifecycle(server, device) {

    internal val logger: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * Parent job of every coroutine launched here; as a SupervisorJob, one failed request
     * coroutine does not cancel its siblings. It is internal so CancelSupervisor can reach it at
     * shutdown.
     */
    internal val supervisor: CompletableJob = SupervisorJob()
    private val coroutineScope: CoroutineScope = CoroutineScope(supervisor + OpcUa.DISPATCHER)

    /**
     * A node id is claimed if it was built into the node manager or if it parses as a FINS
     * address, so ad hoc address node ids work without being browsed first.
     */
    private val filter: SimpleAddressSpaceFilter = SimpleAddressSpaceFilter.create { nodeId ->
        nodeManager.containsNode(nodeId) || nodeId.isFinsAddress
    }

    private val subscriptionManager = FinsSubscriptionManager()
    /**
     * Non-value attribute sampling is driven by the module-wide tick manager and runs in this
     * fragment's scope.
     */
    private val attributeSubscriptionManager = FinsAttributeSubscriptionManager(coroutineScope, OpcUaModule.tickManager)

    /**
     * Shutdown order matters: attribute samplers are stopped before the supervisor is cancelled,
     * so no sampler is left running against a cancelled scope.
     */
    init {
        lifecycleManager.addShutdownTask {
            attributeSubscriptionManager.shutdown()
            runBlocking(block = CancelSupervisor(this@FinsDeviceAddressSpace))
        }
    }

    override fun getFilter(): AddressSpaceFilter {
        return filter
    }

    /**
     * Returns at once; the grouped read runs in the coroutine scope and completes the context
     * later.
     */
    override fun read(
        context: ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>
    ) {
        coroutineScope.launch(
            block = GroupedRead(readValueIds, context, this, maxAge, timestamps)
        )
    }

    /**
     * Binds the receiver attribute id, this address space and the request parameters into a
     * suspend function that turns a batch of ReadValueIds into DataValues.
     */
    internal fun AttributeId.readMapper(
        context: ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn
    ): suspend (List<ReadValueId>) -> List<DataValue> {
        return ReadMapper(this, this@FinsDeviceAddressSpace, context, maxAge, timestamps)
    }

    /**
     * Reads Value attributes from the device; each ReadValueId yields exactly one DataValue in the
     * same order.
     */
    internal suspend fun readValues(
        context: ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>
    ): List<DataValue> {
        // Each pending item parses its node id as a FINS address and holds its own result slot,
        // filled by the executor.
        val readItems = readValueIds.map { readValueId -> PendingReadItem(readValueId) }
        // The optimizer may merge several items into one request; each request is wrapped so its
        // timing is recorded as ad hoc diagnostics.
        val requests = device.readOptimizer.optimize(readItems).map { it.withAdhocTimingDiagnostics() }
        // Suspends until every request has finished, so every result slot written by the executor
        // is visible below.
        execute(requests)
        return readItems.map {
            // Success becomes a value with the requested timestamps applied; Failure becomes a
            // DataValue carrying only the error status.
            when (val r = it.result.get()) {
                is ReadResult.Success -> DataValue.newValue().apply {
                    setValue(Variant(r.value))
                    applyTimestamps(AttributeId.Value, timestamps)
                }.build()
                is ReadResult.Failure -> DataValue(r.error)
            }
        }
    }

    /**
     * Reads attributes other than Value, returning one DataValue per ReadValueId in order.
     */
    internal fun readNonValues(
        context: ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>
    ): List<DataValue> {
        // Resolution order per id: a registered node answers through its own readAttribute;
        // otherwise the attribute is synthesized from the FINS address; otherwise
        // Bad_NodeIdUnknown.
        return readValueIds.map { readValueId ->
            (nodeManager[readValueId.nodeId] as UaNode?)?.run {
                readAttribute(
                    AttributeContext(context as ServiceOperationContext),
                    readValueId.attributeId,
                    timestamps,
                    readValueId.indexRange,
                    readValueId.dataEncoding
                )
            }
            ?: readNonValueAttribute(timestamps, readValueId)
            ?: DataValue(StatusCodes.Bad_NodeIdUnknown)
        }.also {
            // The guard avoids zipping and building attribute names when debug logging is off; zip
            // pairs each result with the id it answers.
            if (logger.isDebugEnabled) {
                it.zip(readValueIds).forEach { (dv, r) ->
                    logger.debug(
                        "Read {} from attribute {} of {}",
                        dv,
                        AttributeId.from(r.attributeId).map(AttributeIdText).orElse("unknown"),
                        r.nodeId
                    )
                }
            }
        }
    }

    /**
     * Builds attribute values for a FINS address node that was never added to the node manager,
     * treating it as a read/write variable.
     */
    private fun readNonValueAttribute(timestamps: TimestampsToReturn, readValueId: ReadValueId): DataValue? {
        val attributeId: AttributeId? = AttributeId.from(readValueId.attributeId).orElse(null)

        // Value reads take the device path in readValues and must never arrive here.
        assert(attributeId != AttributeId.Value)

        val address = readValueId.nodeId.parseFinsAddress()
        val dataValue = try {
            val value: Any? = when (attributeId) {
                AttributeId.NodeId -> readValueId.nodeId
                AttributeId.NodeClass -> NodeClass.Variable
                // Browse and display names both come from the parsed address's string form rather
                // than from any tag name.
                AttributeId.BrowseName -> device.context.qualifiedName(readValueId.nodeId.parseFinsAddress().toString())
                AttributeId.DisplayName -> LocalizedText.english(readValueId.nodeId.parseFinsAddress().toString())
                AttributeId.Description -> LocalizedText.NULL_VALUE
                AttributeId.WriteMask -> uint(0)
                AttributeId.UserWriteMask -> uint(0)
                AttributeId.DataType -> address.dataType.toBuiltinDataType().nodeId
                // Scalar addresses report value rank -1; array addresses report 0 here.
                AttributeId.ValueRank -> if (address is FinsArrayAddress) 0 else -1
                // Array dimensions come from the address's own dimensions, each converted to an
                // unsigned integer; scalars have none.
                AttributeId.ArrayDimensions -> if (address is FinsArrayAddress) {
                    address.dimensions.map { uint(it.toInt()) }.toTypedArray()
                } else {
                    null
                }
                AttributeId.AccessLevel -> AccessLevel.toValue(AccessLevel.READ_WRITE)
                AttributeId.UserAccessLevel -> AccessLevel.toValue(AccessLevel.READ_WRITE)
                // The minimum sampling interval reported is the server's configured minimum
                // supported sample rate.
                AttributeId.MinimumSamplingInterval -> server.config.limits.minSupportedSampleRate
                AttributeId.Historizing -> false
                else -> throw UaException(StatusCodes.Bad_AttributeIdInvalid)
            }
            DataValue(Variant(value))
        } catch (e: UaException) {
            DataValue(e.statusCode)
        }
        // Timestamps are applied to error results too, so a Bad status still carries the
        // timestamps that were requested. An attribute id that is not known gets no timestamps.
        return if (attributeId == null) dataValue else dataValue.copy { it.applyTimestamps(attributeId, timestamps) }
    }

    /**
     * Like read, returns at once and completes the write context from a coroutine.
     */
    override fun write(
        context: WriteContext,
        writeValues: List<WriteValue>
    ) {
        coroutineScope.launch(
            block = GroupedWrite(writeValues, context, this)
        )
    }

    /**
     * Binds the receiver attribute id, this address space and the context into a suspend function
     * mapping a batch of WriteValues to status codes.
     */
    internal fun AttributeId.writeMapper(
        context: WriteContext
    ): suspend (List<WriteValue>) -> List<StatusCode> {
        return WriteMapper(this, this@FinsDeviceAddressSpace, context)
    }

    /**
     * Writes Value attributes to the device, returning one status per WriteValue in order.
     */
    internal suspend fun writeValues(
        context: WriteContext,
        writeValues: List<WriteValue>
    ): List<StatusCode> {
        // Writes with an index range are marked Bad_NotSupported up front; they keep their place
        // in the result list but are never sent.
        val writeItems = writeValues.map {
            PendingWriteItem(it).also { item ->
                if (!it.indexRange.isNullOrEmpty()) {
                    item.setStatus(StatusCode(StatusCodes.Bad_NotSupported))
                }
            }
        }
        // Only range-free items reach the optimizer. For example, three writes where the second
        // has index range "2" produce one Bad_NotSupported and send two items.
        val requests = device.writeOptimizer.optimize(writeItems.filter { it.writeValue.indexRange.isNullOrEmpty() }).map {
            it.withAdhocTimingDiagnostics()
        }
        execute(requests)
        // Collected only after execute has joined every request, so each sent item has had its
        // status set by then.
        return writeItems.map { it.result.get() }
    }

    /**
     * Writes attributes other than Value; only nodes in the node manager accept them.
     */
    internal fun writeNonValues(
        context: WriteContext,
        writeValues: List<WriteValue>
    ): List<StatusCode> {
        return writeValues.map { writeValue ->
            val result = try {
                (nodeManager[writeValue.nodeId] as UaNode?)?.run {
                    writeAttribute(
                        AttributeContext(context as ServiceOperationContext),
                        writeValue.attributeId,
                        writeValue.value,
                        writeValue.indexRange
                    )
                    StatusCode.GOOD
                }
                    ?: StatusCode(StatusCodes.Bad_NodeIdUnknown)
            } catch (e: UaException) {
                e.statusCode
            }

            // Logged for every write, successful or not, after the result is known.
            logger.debug(
                "Wrote {} to {} attribute of {}",
                writeValue.value,
                AttributeId.from(writeValue.attributeId).map(FinsDeviceAddressSpaceWriteNonValuesClosure1x1x1x1).orElse("unknown"),
                writeValue.nodeId
            )

            result
        }
    }

    /**
     * Each of the four lifecycle callbacks routes Value items to the value subscription manager
     * and all other attribute items to the attribute sampler.
     */
    override fun onDataItemsCreated(dataItems: List<DataItem>) {
        separateValueIds(
            dataItems,
            CreateValueDataItems(subscriptionManager),
            CreateAttributeDataItems(attributeSubscriptionManager)
        )
    }

    override fun onDataItemsModified(dataItems: List<DataItem>) {
        separateValueIds(
            dataItems,
            ModifyValueDataItems(subscriptionManager),
            ModifyAttributeDataItems(attributeSubscriptionManager)
        )
    }

    override fun onDataItemsDeleted(dataItems: List<DataItem>) {
        separateValueIds(
            dataItems,
            DeleteValueDataItems(subscriptionManager),
            DeleteAttributeDataItems(attributeSubscriptionManager)
        )
    }

    override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
        separateValueIds(
            monitoredItems,
            SetValueMonitoringMode(subscriptionManager),
            SetAttributeMonitoringMode(attributeSubscriptionManager)
        )
    }

    /**
     * Splits items by whether they target the Value attribute and calls each handler once with its
     * group. Example: two Value items and one DisplayName item call onValueItems with two and
     * onNonValueItems with one; an empty list calls neither.
     */
    private fun <T : MonitoredItem> separateValueIds(
        items: List<T>,
        onValueItems: (List<T>) -> Unit,
        onNonValueItems: (List<T>) -> Unit
    ) {
        items.groupBy { it.readValueId.attributeId == AttributeId.Value.uid() }.forEach { (isValue, groupedItems) ->
            if (isValue) {
                onValueItems(groupedItems)
            } else {
                onNonValueItems(groupedItems)
            }
        }
    }

    /**
     * Executes [requests] concurrently and suspends until all have completed.
     *
     * @param requests list of requests to execute
     */
    private suspend fun execute(requests: List<Request>) {
        // All requests are launched before any is joined, so they run concurrently; joining each
        // in turn waits for the slowest.
        requests.map { coroutineScope.launch { execute(it) } }.forEach { it.join() }
    }

    /**
     * Executes [request], suspending until it is complete.
     *
     * @param request request to execute
     */
    private suspend fun execute(request: Request): Unit = suspendCoroutine { continuation ->
        device.requestExecutor.offer(FinsDeviceAddressSpaceExecuteClosure4x1(request, continuation))
    }

    /**
     * Builds a variable node for [tagAddress] and organizes it under [parentNode].
     *
     * @param parentNode Node to [Identifiers.Organizes] this new tag node
     *
     * @param tagName Tag name a.k.a. Browse name.
     *
     * @param tagAddress Tag address a.k.a Node Id.
     *
     * @param tagDescription Description to annotate in results.
     */
    internal fun buildTagNode(
        parentNode: UaNode,
        tagName: String,
        tagAddress: String,
        tagDescription: String?
    ) {
        // The tag node's id is the address text, and its browse and display names are the tag
        // name.
        logger.debug("Building Node '$tagName' under ${parentNode.nodeId}")
        // Nothing is added when the address does not parse; buildVariableNode has already logged a
        // warning.
        buildVariableNode(
            tagName = tagName,
            tagAddress = tagAddress,
            tagDescription = tagDescription
        )?.let { tagNode ->
            tagNode.addReference(
                Reference(
                    tagNode.nodeId,
                    Identifiers.Organizes,
                    parentNode.nodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )
            nodeManager.addNode(tagNode)
        }
    }

    /**
     * Build a variable node.
     *
     * @param tagName Tag name a.k.a. Browse name.
     *
     * @param tagAddress Tag address a.k.a Node Id.
     *
     * @param tagDescription Description to annotate in results.
     *
     * @return Variable node or null if address invalid.
     */
    private fun buildVariableNode(
        tagName: String,
        tagAddress: String,
        tagDescription: String?
    ): UaVariableNode? {
        // Parsing decides both validity and whether the node is a scalar or an array.
        val parseResult = FinsAddressParser.parse(tagAddress)

        return when (parseResult) {
            is FinsAddressParser.ParseResult.ParseSuccess -> {
                val address = parseResult.address
                val dataTypeId = address.dataType.toBuiltinDataType().nodeId

                val arrayDimensions: Array<UInteger>?
                val valueRank: Int

                // Scalars get value rank -1 and no dimensions; arrays get rank 1 with a single
                // dimension of 0, which in OPC UA means the length is not fixed.
                when (address) {
                    is FinsScalarAddress -> {
                        arrayDimensions = null
                        valueRank = -1
                    }
                    is FinsArrayAddress -> {
                        arrayDimensions = arrayOf(uint(0))
                        valueRank = 1
                    }
                }

                UaVariableNode
                    .builder(nodeContext)
                    .apply {
                        // The node id is built from the raw address string, so it matches ids the
                        // filter accepts by parsing.
                        setNodeId(device.context.nodeId(tagAddress))
                        setBrowseName(device.context.qualifiedName(tagName))
                        setDisplayName(LocalizedText(tagName))
                        tagDescription?.let { setDescription(LocalizedText(it)) }
                        setAccessLevel(AccessLevel.READ_WRITE)
                        setUserAccessLevel(AccessLevel.READ_WRITE)
                        setDataType(dataTypeId)
                        setArrayDimensions(arrayDimensions)
                        setValueRank(valueRank)
                    }.build()
            }
            is FinsAddressParser.ParseResult.ParseFailure -> {
                logger.warn("Failed to build '$tagName' @ $tagAddress: ${parseResult.message}")
                null
            }
        }
    }

    //region ADHOC request timing diagnostics
    private fun Request.withAdhocTimingDiagnostics(): Request {
        return FinsDeviceAddressSpaceWithAdhocTimingDiagnosticsClosure(this, this@FinsDeviceAddressSpace)
    }
    //endregion

    //region SCHEDULED request timing diagnostics

    /**
     * Wraps this request with timing diagnostics for the given sampling interval.
     *
     * @param samplingInterval the sampling interval of the Request
     */
    private fun Request.withScheduledTimingDiagnostics(samplingInterval: Long): Request {
        // Same as the ad hoc wrapper, but the timing is attributed to the request's sampling
        // interval.
        return FinsDeviceAddressSpaceWithScheduledTimingDiagnosticsClosure(this, this@FinsDeviceAddressSpace, samplingInterval)
    }

    //endregion

    /**
     * Subscription manager for Value attributes. Subscribed items are optimized by the device's read optimizer,
     * scheduled per sampling interval and offered to the device's request executor.
     */
    inner class FinsSubscriptionManager : AbstractSubscriptionManager<DeviceSubscriptionItem<FinsAddress, Any>>() {

        /**
         * Subscription work shares the fragment's scope, so it stops when the supervisor is
         * cancelled at shutdown.
         */
        override val coroutineScope: CoroutineScope
            get() = this@FinsDeviceAddressSpace.coroutineScope

        override fun createSubscriptionItem(dataItem: DataItem): DeviceSubscriptionItem<FinsAddress, Any> {
            return FinsSubscriptionItem(dataItem, this@FinsDeviceAddressSpace)
        }

        override fun optimize(
            subscriptionItems: List<DeviceSubscriptionItem<FinsAddress, Any>>
        ): List<Request> {
            // Subscriptions use the same read optimizer as one-time reads, so items are grouped
            // the same way.
            return device.readOptimizer.optimize(subscriptionItems)
        }

        /**
         * Flattens requests across sampling intervals. Example: {1000: [r1, r2], 5000: [r3]}
         * yields three scheduled requests and the groups (1000, 2) and (5000, 1).
         */
        override fun schedule(optimized: Map<Long, List<Request>>): List<ScheduledRequest> {
            val scheduledRequests: List<ScheduledRequest> =
                optimized.flatMap { (samplingInterval, requests) ->
                    requests.map {
                        scheduled(it.withScheduledTimingDiagnostics(samplingInterval), Duration.ofMillis(samplingInterval))
                    }
                }
            val samplingGroups = optimized.map { (k, v) -> SamplingGroup(k, v.size) }.toSet()
            // The sampling group change is published before the new requests are offered to the
            // executor.
            device.samplingDiagnosticsBus.send(SamplingDiagnosticsEvent.SamplingGroupChange(samplingGroups))

            scheduledRequests.forEach { device.requestExecutor.offer(it) }

            return scheduledRequests
        }
    }

    /**
     * Samples subscribed non-value attributes (e.g. DataType) by reading them through [readNonValues].
     */
    private inner class FinsAttributeSubscriptionManager(
        private val scope: CoroutineScope,
        private val tickManager: TickManager
    ) {
        /**
         * Each sampler re-reads one non-value attribute at its data item's sampling interval.
         */
        private inner class SampledTagNonValue(item: DataItem) : SampledDataItem(item, scope, tickManager) {

            override suspend fun sampleCurrentValue(currentTime: Long): DataValue {
                // read the non-value data via [FinsDeviceAddressSpace]
                return readNonValues(ReadContext(server, null), 0.0, item.timestampsToReturn, listOf(item.readValueId))[0]
            }
        }

        /**
         * Keyed by the data item itself; the concurrent map allows subscription callbacks and
         * shutdown to run on different threads.
         */
        private val subscribedAttributes: ConcurrentMap<DataItem, SampledTagNonValue> = Maps.newConcurrentMap()

        fun createDataItems(dataItems: List<DataItem>) {
            dataItems.forEach {
                // Sampling is started before the item is recorded in the map.
                SampledTagNonValue(it).let { sti ->
                    sti.startup()

                    subscribedAttributes[it] = sti
                }
            }
        }

        fun modifyDataItems(dataItems: List<DataItem>) {
            // Items never created here are ignored; known ones switch to their current sampling
            // interval.
            dataItems.forEach { subscribedAttributes[it]?.modifyRate(it.samplingInterval) }
        }

        fun deleteDataItems(dataItems: List<DataItem>) {
            // Removing before shutting down means a repeated delete of the same item is a no-op.
            dataItems.forEach { subscribedAttributes.remove(it)?.shutdown() }
        }

        fun setMonitoringMode(monitoredItems: List<MonitoredItem>) {
            // Lookup uses the monitored item as the key, so only items registered by
            // createDataItems are affected.
            monitoredItems.forEach { subscribedAttributes[it]?.setSamplingEnabled(it.isSamplingEnabled) }
        }

        /**
         * Stop all current subscriptions.
         */
        fun shutdown() {
            // Each sampler is shut down, then the map is cleared so later calls find nothing.
            subscribedAttributes.forEach { (_, item) -> item.shutdown() }
            subscribedAttributes.clear()
        }
    }

    //region Internal classes
    private inner class PendingReadItem(
        val readValueId: ReadValueId
    ) : DeviceReadItem<FinsAddress, Any> {
        /**
         * Atomic because the executor sets it on another thread while readValues reads it after
         * the join.
         */
        internal val result = AtomicReference<ReadResult>()
        override val address: FinsAddress = readValueId.nodeId.parseFinsAddress()

        override fun setValue(value: Any?) {
            // An index range is applied only to array addresses; on a scalar the range is ignored
            // and the whole value is returned.
            if (address is FinsArrayAddress && !readValueId.indexRange.isNullOrEmpty()) {
                try {
                    val range = NumericRange.parse(readValueId.indexRange)
                    // For example, range "1:2" on a five-element array stores just elements 1 and
                    // 2.
                    result.set(ReadResult.Success(NumericRange.readFromValueAtRange(Variant(value), range)))
                } catch (ex: Throwable) {
                    logger.error("Unexpected error applying range \"${readValueId.indexRange}\" to $value", ex)
                    // A range that fails to parse or apply becomes Bad_InternalError for this item
                    // alone.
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
     * Collects the status of one Value write, set either up front for an index range or by the
     * executor.
     */
    private inner class PendingWriteItem(
        override val writeValue: WriteValue
    ) : DeviceWriteItem<FinsAddress> {
        internal val result = AtomicReference<StatusCode>()
        override val address: FinsAddress = writeValue.nodeId.parseFinsAddress()

        override fun setStatus(status: StatusCode) {
            result.set(status)
        }
    }

    /**
     * Success may carry a null value; Failure carries the status code returned in the DataValue.
     */
    private sealed class ReadResult {
        data class Success(val value: Any?) : ReadResult()
        data class Failure(val error: StatusCode) : ReadResult()
    }
    //endregion

    companion object {
        // Statuses
        internal val GOOD_OVERLOAD = StatusCode(3080192L)
    }
}
