/*
 * Serves OPC UA nodes for one DNP3 device without keeping a node tree: each node id is parsed into
 * a DNP3 address whenever it is read or filtered. Startup and shutdown run through a
 * LifecycleManager that starts the subscription model, registers this fragment with the device and
 * hands the server's existing data items to the subscription model. Reads and writes are launched
 * as coroutines under a supervisor job, and their exception handlers get the request context so a
 * failure still answers the caller. Value reads go to the device's request executor, while every
 * other attribute is derived from the address's variation alone.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.drivers.dnp3.v2.Dnp3Device
import com.garvozo.ignition.drivers.dnp3.v2.Dnp3LicenseManager
import com.garvozo.ignition.gateway.opcua.drivers.PendingReadItem
import com.garvozo.ignition.gateway.opcua.server.parseNda
import io.stepfunc.dnp3.Variation
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.LifecycleManager
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceFragment
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.api.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.sdk.server.api.services.ViewServices
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DynamicAddressSpace(internal val device: Dnp3Device) :
    AddressSpaceFragment,
    Lifecycle {

    internal val logger: Logger = LoggerFactory.getLogger(this::class.java)

    private val lifecycleManager = LifecycleManager()

    /**
     * A SupervisorJob keeps one failed read or write coroutine from cancelling the scope or its
     * siblings. It is internal, so helpers that are handed this instance can reach it.
     */
    internal val supervisor: CompletableJob = SupervisorJob()
    private val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)

    /**
     * Built with this fragment, the subscription model receives data item and monitoring changes
     * through the onDataItems and onMonitoringModeChanged forwards below.
     */
    private val subscriptionModel = SubscriptionModel(device.context.server, this)

    init {
        lifecycleManager.addLifecycle(subscriptionModel)
        // Registration with the device is tied to this fragment's lifecycle, so startup registers
        // it and shutdown unregisters it.
        lifecycleManager.addLifecycle(
            object : Lifecycle {
                override fun startup() {
                    device.register(this@DynamicAddressSpace)
                }

                override fun shutdown() {
                    device.unregister(this@DynamicAddressSpace)
                }
            },
        )
        // Data items can already exist under this device's name when this fragment starts. Only
        // those whose ReadValueId passes this fragment's filter are handed to the subscription
        // model.
        lifecycleManager.addStartupTask {
            device.context.subscriptionModel.getDataItems(device.context.name)
                .filter { filter.filterOnCreateDataItem(device.context.server, it.readValueId) }
                .let { onDataItemsCreated(it) }
        }
        lifecycleManager.addShutdownTask {
            // runBlocking holds the shutting-down thread until the cancellation closure returns.
            runBlocking(block = DynamicAddressSpaceSupervisorCancellation2(this))
        }
    }

    override fun startup() {
        lifecycleManager.startup()
    }

    override fun shutdown() {
        lifecycleManager.shutdown()
    }

    /**
     * A node belongs to this fragment only when parseNda returns a result and its address parses
     * successfully; a null from parseNda gives false. A new filter is created on every call.
     */
    override fun getFilter(): AddressSpaceFilter {
        return SimpleAddressSpaceFilter.create { nodeId ->
            parseNda(nodeId)
                ?.address
                ?.let { parse(it).isSuccess }
                ?: false
        }
    }

    /**
     * Browse and getReferences return no references, so these nodes are reached only by node id,
     * never by browsing.
     */
    override fun browse(
        context: ViewServices.BrowseContext,
        view: ViewDescription?,
        nodeId: NodeId?,
    ) {
        context.success(emptyList())
    }

    override fun getReferences(
        context: ViewServices.BrowseContext,
        view: ViewDescription?,
        nodeId: NodeId?,
    ) {
        context.success(emptyList())
    }

    /**
     * The method returns as soon as the coroutine is launched. The context is answered later by
     * the read closure or, if it throws, by the exception handler.
     */
    override fun read(
        context: AttributeServices.ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>,
    ) {
        // After the trial ends, each requested item gets its own BAD value, so the result list
        // stays the same length and order as readValueIds.
        if (Dnp3LicenseManager.trialExpired) {
            val values = readValueIds.map { DataValue(StatusCode.BAD) }
            context.success(values)
            return
        }

        val readExceptionHandler = DynamicAddressSpaceReadExceptionHandler(
            CoroutineExceptionHandler.Key,
            this,
            context,
            readValueIds,
        )
        coroutineScope.launch(
            readExceptionHandler,
            block = DynamicAddressSpaceReadClosure2(readValueIds, context, this),
        )
    }

    /**
     * A single request carries every item to the device's request executor, then results are
     * collected in input order. A node id that does not parse makes the !! or getOrThrow throw,
     * which aborts the whole batch.
     */
    internal suspend fun readDnp3ValueAttribute(readValueIds: List<ReadValueId>): List<DataValue> {
        val readItems = readValueIds.map { rvi ->
            val address = rvi.nodeId
                .let { parseNda(it) }!!
                .address
                .let { parse(it).getOrThrow() }

            Dnp3ReadItem(rvi, address)
        }
        val request = Dnp3ReadRequest(device, readItems)
        device.requestExecutor.execute(request)

        // Each item carries its own result, so one failed point becomes a DataValue with its error
        // status while the other values are still returned.
        return readItems.map { readItem ->
            when (val r = readItem.result.get()) {
                is PendingReadItem.ReadResult.Success -> r.value
                is PendingReadItem.ReadResult.Failure -> DataValue(r.error)
            }
        }
    }

    /**
     * No device traffic happens here: each attribute comes only from the parsed address's
     * variation and the node id.
     */
    internal fun readDnp3NonValueAttribute(readValueIds: List<ReadValueId>): List<DataValue> {
        val readItems = readValueIds.map { rvi ->
            val address = rvi.nodeId
                .let { parseNda(it) }!!
                .address
                .let { parse(it).getOrThrow() }
            Dnp3ReadItem(rvi, address)
        }

        return readItems.map { readItem ->
            val attributeId = AttributeId.from(readItem.readValueId.attributeId).orElse(null)
            val variation = readItem.address.variation
            val nodeId = readItem.readValueId.nodeId
            variation.deriveAttribute(nodeId, attributeId)
        }
    }

    /**
     * Each attribute gets a fixed answer. For example, ValueRank -1 marks a scalar, both write
     * masks are 0 and MinimumSamplingInterval is 100.0.
     */
    private fun Variation.deriveAttribute(
        nodeId: NodeId,
        attributeId: AttributeId?,
    ): DataValue {
        val value = when (attributeId) {
            AttributeId.NodeId -> nodeId
            AttributeId.NodeClass -> NodeClass.Variable
            // BrowseName, DisplayName and Description all reuse the node id's parseable string, so
            // a node's name is its own address text.
            AttributeId.BrowseName -> device.context.qualifiedName(nodeId.toParseableString())
            AttributeId.DisplayName -> LocalizedText.english(nodeId.toParseableString())
            AttributeId.Description -> LocalizedText.english(nodeId.toParseableString())
            AttributeId.WriteMask -> Unsigned.uint(0)
            AttributeId.UserWriteMask -> Unsigned.uint(0)
            AttributeId.DataType -> Dnp3toOpcUa.getDataTypeId(this)
            AttributeId.ValueRank -> -1
            AttributeId.ArrayDimensions -> null
            AttributeId.AccessLevel, AttributeId.UserAccessLevel -> {
                // Binary (group 10) and analog (group 40) outputs are writable
                when (this) {
                    Variation.GROUP10_VAR0,
                    Variation.GROUP10_VAR1,
                    Variation.GROUP10_VAR2,
                    Variation.GROUP40_VAR0,
                    Variation.GROUP40_VAR1,
                    Variation.GROUP40_VAR2,
                    Variation.GROUP40_VAR3,
                    Variation.GROUP40_VAR4,
                    -> AccessLevel.READ_WRITE.let(AccessLevel::toValue)

                    else -> AccessLevel.READ_ONLY.let(AccessLevel::toValue)
                }
            }
            AttributeId.MinimumSamplingInterval -> 100.0
            AttributeId.Historizing -> false
            // Value is deliberately refused here because live values must go through
            // readDnp3ValueAttribute. Reaching this branch means a Value read was sent down the
            // non-value path.
            AttributeId.Value -> return DataValue(StatusCode(StatusCodes.Bad_InternalError))
            else -> { return DataValue(StatusCode(StatusCodes.Bad_AttributeIdInvalid)) }
        }

        // ArrayDimensions yields Variant(null), so that attribute reads as an empty value with a
        // good status rather than an error.
        return DataValue(Variant(value))
    }

    /**
     * Writes follow the same pattern as read: after the trial ends, every WriteValue gets BAD in
     * order. Otherwise the work runs on the scope and the context is completed by the closure or
     * the handler.
     */
    override fun write(
        context: AttributeServices.WriteContext,
        writeValues: List<WriteValue>,
    ) {
        if (Dnp3LicenseManager.trialExpired) {
            val results = writeValues.map { StatusCode.BAD }
            context.success(results)
            return
        }

        val writeExceptionHandler = DynamicAddressSpaceWriteExceptionHandler(
            CoroutineExceptionHandler.Key,
            this,
            context,
            writeValues,
        )
        coroutineScope.launch(
            writeExceptionHandler,
            block = DynamicAddressSpaceWriteClosure2(writeValues, context, this),
        )
    }

    /**
     * These four overrides only forward to the subscription model, which decides sampling for
     * monitored items on these nodes.
     */
    override fun onDataItemsCreated(dataItems: List<DataItem>) =
        subscriptionModel.onDataItemsCreated(dataItems)

    override fun onDataItemsModified(dataItems: List<DataItem>) =
        subscriptionModel.onDataItemsModified(dataItems)

    override fun onDataItemsDeleted(dataItems: List<DataItem>) =
        subscriptionModel.onDataItemsDeleted(dataItems)

    override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) =
        subscriptionModel.onMonitoringModeChanged(monitoredItems)

    /**
     * A write is classed as a binary output or an analog output, each carrying its WriteValue and
     * a VariationIndex, or as BadNotWritable.
     */
    private sealed interface WriteTarget {
        data class BinaryOutput(val writeValue: WriteValue, val variationIndex: VariationIndex) : WriteTarget
        data class AnalogOutput(val writeValue: WriteValue, val variationIndex: VariationIndex) : WriteTarget
        object BadNotWritable : WriteTarget
    }
}
