/*
 * Exposes a DNP3 device as an OPC UA address space fragment whose nodes are not stored but derived
 * on demand from any node id whose address parses. A lifecycle manager starts the subscription
 * model, registers this fragment with the device, then hands over data items that already exist
 * for the device; shutdown unregisters and cancels running work. Reads and writes run as
 * coroutines on one supervisor-backed scope while the calling thread blocks for the result. Value
 * reads go to the device in one batched request, other attributes are computed locally, and an
 * expired trial answers every read and write with BAD.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.drivers.dnp3.v2.Dnp3Device
import com.garvozo.ignition.drivers.dnp3.v2.Dnp3LicenseManager
import com.garvozo.ignition.gateway.opcua.drivers.PendingReadItem
import com.garvozo.ignition.gateway.opcua.server.parseNda
import io.stepfunc.dnp3.Variation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.server.AddressSpace.BrowseContext
import org.eclipse.milo.opcua.sdk.server.AddressSpace.ReadContext
import org.eclipse.milo.opcua.sdk.server.AddressSpace.ReferenceResult
import org.eclipse.milo.opcua.sdk.server.AddressSpace.ReferenceResult.ReferenceList
import org.eclipse.milo.opcua.sdk.server.AddressSpace.WriteContext
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFragment
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.LifecycleManager
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem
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

/**
 * The suppression covers handing this to SubscriptionModel and the lifecycle objects while the
 * constructor is still running.
 */
@Suppress("LeakingThis")
class DynamicAddressSpace(internal val device: Dnp3Device) : AddressSpaceFragment, Lifecycle {

    internal val logger: Logger = LoggerFactory.getLogger(javaClass)

    private val lifecycleManager = LifecycleManager()
    /**
     * As a supervisor, a failing read or write coroutine does not cancel the scope or the other
     * requests running in it.
     */
    internal val supervisor = SupervisorJob()
    private val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)
    /**
     * The subscription model is built around this fragment, so monitored items are serviced
     * through this class's read path.
     */
    private val subscriptionModel = SubscriptionModel(device.context.server, this)

    init {
        lifecycleManager.addLifecycle(
            object : Lifecycle {
                override fun startup() = subscriptionModel.startup()
                // The item list is taken before shutdown so each item can still be given the fixed
                // quality code after sampling has stopped.
                override fun shutdown() {
                    val items = subscriptionModel.dataItems
                    subscriptionModel.shutdown()
                    for (it in items) {
                        it.setQuality(StatusCode(0x40900000L))
                    }
                }
            }
        )
        // Added after the subscription model, so the model is already running when the device
        // learns of this fragment.
        lifecycleManager.addLifecycle(
            object : Lifecycle {
                override fun startup() = device.register(this@DynamicAddressSpace)
                override fun shutdown() = device.unregister(this@DynamicAddressSpace)
            }
        )
        // Items created before startup under the device's name are picked up here, keeping only
        // those the filter below accepts.
        lifecycleManager.addStartupTask {
            onDataItemsCreated(
                device.context.subscriptionModel.getDataItems(device.context.name).filter { getFilter().filterOnCreateDataItem(device.context.server, it.readValueId) }
            )
        }
        lifecycleManager.addShutdownTask {
            // Blocks the shutdown thread until the cancellation block has finished.
            runBlocking(block = DynamicAddressSpaceSupervisorCancellation(this))
        }
    }

    override fun startup() = lifecycleManager.startup()

    override fun shutdown() = lifecycleManager.shutdown()

    override fun getFilter(): AddressSpaceFilter {
        // A node belongs here only when its id yields an address and that address parses; a
        // missing address or a failed parse gives false.
        return SimpleAddressSpaceFilter.create { nodeId ->
            nodeId.parseNda()?.address?.let { address ->
                parse(address).isSuccess
            } ?: false
        }
    }

    override fun browse(
        context: BrowseContext,
        view: ViewDescription,
        nodeIds: List<NodeId>
    ): List<ReferenceResult> =
        nodeIds.map {
            // There are no references, so nodes cannot be discovered by browsing; one empty result
            // per input keeps the list aligned with nodeIds.
            ReferenceResult.of(emptyList())
        }

    override fun gather(context: BrowseContext, view: ViewDescription, nodeId: NodeId): ReferenceList =
        ReferenceResult.of(emptyList())

    override fun read(
        context: ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>
    ): List<DataValue> {
        // The device is not contacted; each requested id gets BAD, so the result still has one
        // entry per input.
        if (Dnp3LicenseManager.trialExpired) {
            return readValueIds.map { DataValue(StatusCode.BAD) }
        }

        val readExceptionHandler =
            DynamicAddressSpaceReadExceptionHandler(CoroutineExceptionHandler.Key, this)
        val values = coroutineScope.async(readExceptionHandler, block = ReadValuesTask(readValueIds, this))
            .let {
                // runBlocking waits for the async task so Milo's synchronous read receives
                // finished values; the caller's thread is held until then.
                runBlocking(block = DynamicAddressSpaceReadValuesAwaiter(it))
            }

        return values
    }

    /**
     * Each node id must carry an address that parses, otherwise the !! or getOrThrow throws. All
     * items go to the device as one request, and the results come back in input order, each being
     * the read value or a DataValue holding the failure status.
     */
    internal suspend fun readDnp3ValueAttribute(readValueIds: List<ReadValueId>) = readValueIds
        .map { rvi ->
            Dnp3ReadItem(rvi, parse(rvi.nodeId.parseNda()!!.address).getOrThrow())
        }
        .also { readItems ->
            Dnp3ReadRequest(device, readItems)
                .also { request -> device.requestExecutor.execute(request) }
        }
        .map {
            when (val r = it.result.get()) {
                is PendingReadItem.ReadResult.Success -> r.value
                is PendingReadItem.ReadResult.Failure -> DataValue(r.error)
            }
        }

    /**
     * These attributes are always synchronous in the calling context (no values are read from device).
     */
    internal fun readDnp3NonValueAttribute(readValueIds: List<ReadValueId>): List<DataValue> {
        // Same parsing precondition as the value read, but no device request is made.
        return readValueIds
            .map { rvi -> Dnp3ReadItem(rvi, parse(rvi.nodeId.parseNda()!!.address).getOrThrow()) }
            .map { readItem ->
                val attributeId = AttributeId
                    .from(readItem.readValueId.attributeId)
                    .orElse(null)
                // The variation taken from the parsed address selects both the DataType and the
                // access level below.
                val variation: Variation = readItem.address.variation
                val nodeId = readItem.readValueId.nodeId
                deriveAttribute(variation, nodeId, attributeId)
            }
    }

    private fun deriveAttribute(
        variation: Variation,
        nodeId: NodeId,
        attributeId: AttributeId?
    ): DataValue {
        // For example, ValueRank gives -1, the OPC UA scalar rank, while a GROUP40_VAR2 address
        // yields READ_WRITE for AccessLevel and any other variation outside groups 10 and 40
        // yields READ_ONLY.
        val v: Any? = when (attributeId) {
            AttributeId.NodeId -> nodeId
            AttributeId.NodeClass -> NodeClass.Variable
            AttributeId.BrowseName -> device.context.qualifiedName(nodeId.toParseableString())
            AttributeId.DisplayName -> LocalizedText.english(nodeId.toParseableString())
            AttributeId.Description -> LocalizedText.english(nodeId.toParseableString())
            AttributeId.WriteMask -> Unsigned.uint(0)
            AttributeId.UserWriteMask -> Unsigned.uint(0)
            AttributeId.DataType -> Dnp3toOpcUa.getDataTypeId(variation, device.config.advanced.octetStringsAreStrings)
            AttributeId.ValueRank -> -1
            AttributeId.ArrayDimensions -> null
            AttributeId.AccessLevel, AttributeId.UserAccessLevel -> AccessLevel.toValue(
                when (variation) {
                    // Groups 10 and 40 are the DNP3 binary and analog output groups, the only
                    // variations reported as writable.
                    Variation.GROUP10_VAR0,
                    Variation.GROUP10_VAR1,
                    Variation.GROUP10_VAR2 -> AccessLevel.READ_WRITE
                    Variation.GROUP40_VAR0,
                    Variation.GROUP40_VAR1,
                    Variation.GROUP40_VAR2,
                    Variation.GROUP40_VAR3,
                    Variation.GROUP40_VAR4 -> AccessLevel.READ_WRITE
                    else -> AccessLevel.READ_ONLY
                }
            )
            AttributeId.MinimumSamplingInterval -> 100.0
            AttributeId.Historizing -> false
            // Value is never served here, because values come from readDnp3ValueAttribute; an
            // unknown attribute id maps to null and falls to the else branch.
            AttributeId.Value -> return DataValue(StatusCode(StatusCodes.Bad_InternalError))
            else -> return DataValue(StatusCode(StatusCodes.Bad_AttributeIdInvalid))
        }
        // ArrayDimensions returns null, which gives an empty Variant.
        return DataValue(Variant(v))
    }

    override fun write(
        context: WriteContext,
        writeValues: MutableList<WriteValue>
    ): List<StatusCode> {
        // As with read, an expired trial returns one BAD per write without contacting the device.
        if (Dnp3LicenseManager.trialExpired) {
            return writeValues.map { StatusCode.BAD }
        }
        val writeExceptionHandler =
            DynamicAddressSpaceWriteExceptionHandler(CoroutineExceptionHandler.Key, this)
        // The coroutine's own scope and this fragment are passed to writeResults, and runBlocking
        // keeps the write synchronous for the caller.
        val results =
            coroutineScope.async(writeExceptionHandler) { writeResults(this, writeValues, this@DynamicAddressSpace) }
                .let { runBlocking(block = DynamicAddressSpaceWriteResultsAwaiter(it)) }
        return results
    }

    /**
     * Item changes are forwarded unchanged to the subscription model, which owns the sampling
     * state.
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
     * Classifies a requested write as an analog output, a binary output, or one that cannot be
     * written.
     */
    internal sealed interface WriteTarget {
        data class AnalogOutput(
            val writeValue: WriteValue,
            val variationIndex: VariationIndex
        ) : WriteTarget

        data class BinaryOutput(
            val writeValue: WriteValue,
            val variationIndex: VariationIndex
        ) : WriteTarget

        object BadNotWritable : WriteTarget
    }
}
