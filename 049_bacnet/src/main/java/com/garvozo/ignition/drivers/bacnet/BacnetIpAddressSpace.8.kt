package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.drivers.bacnet.objects.properties.PropertyDelegate
import com.garvozo.ignition.drivers.bacnet.settings.BacnetIpRemoteDeviceSettings
import java.util.concurrent.CompletableFuture.completedFuture
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue
import org.eclipse.milo.opcua.stack.core.util.FutureUtils

class BacnetIpAddressSpace :
ManagedAddressSpaceFragmentWithLifecycle(){

    internal val bacnetSettings: BacnetIpRemoteDeviceSettings = remoteDeviceConfig.bacnetSettings

    internal suspend fun readValues(
        context: AttributeServices.ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>
    ): List<DataValue> {

        // One batch is shared by every delegated read in this request, so the reads that reach the
        // remote device can be sent together when the batch is executed.
        val batchReadContext = BatchReadContext(client, context.server.serializationContext)

        val valueFutures = readValueIds.map { readValueId ->
            val node = getNodeManager().get(readValueId.nodeId) as? UaVariableNode
            when {
                node == null -> completedFuture(DataValue(StatusCodes.Bad_NodeIdUnknown))
                else ->
                    PropertyDelegate.getPropertyDelegate(node)
                        ?.readProperty(batchReadContext)
                        ?: completedFuture(
                            node.readAttribute(
                                AttributeContext(context),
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

        // Results come back in the same order as readValueIds, because each future is kept in the
        // position of its request.
        return FutureUtils.sequence(valueFutures).await()
    }

    internal fun readNonValues(
        context: AttributeServices.ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>
    ): List<DataValue> =
        readValueIds.map { readValueId ->
            val node = getNodeManager().get(readValueId.nodeId) as? UaNode
            // Any node type may answer a non-value attribute read, so no property delegate or
            // batch is used here.
            node?.readAttribute(
                AttributeContext(context),
                readValueId.attributeId,
                timestamps,
                readValueId.indexRange,
                readValueId.dataEncoding
            ) ?: DataValue(StatusCodes.Bad_NodeIdUnknown)
        }

    override fun write(context: AttributeServices.WriteContext, writeValues: List<WriteValue>) {
        // Returns at once; the writes run later in the coroutine scope and report their results
        // through the write context, not through this method.
        coroutineScope.launch(block = BacnetIpAddressSpaceWriteClosure(writeValues, context, this))
    }

    internal suspend fun writeValues(
        context: AttributeServices.WriteContext,
        writeValues: List<WriteValue>
    ): List<StatusCode> {
        // One write priority from the remote device settings applies to every delegated write in
        // this batch.
        val writePriority = bacnetSettings.writePriority

        val batchWriteContext =
            BatchWriteContext(
                client,
                writePriority.toUInt(),
                context.server.serializationContext
            )

        val writeFutures = writeValues.map { writeValue ->
            val node = getNodeManager().get(writeValue.nodeId) as? UaVariableNode
            when {
                // Ids that are unknown, or that name a node that is not a variable node, fail on
                // their own with Bad_NodeIdUnknown; the other writes in the request still go
                // ahead.
                node == null -> completedFuture(StatusCode(StatusCodes.Bad_NodeIdUnknown))
                else ->
                    PropertyDelegate.getPropertyDelegate(node)?.writeProperty(
                        batchWriteContext,
                        writeValue.value.value
                    ) ?: completedFuture(
                        try {
                            // A node with no property delegate gets a plain attribute write, and
                            // any UaException it throws is turned into that write's status code,
                            // so one failure does not abort the whole batch.
                            node.writeAttribute(
                                AttributeContext(context),
                                writeValue.attributeId,
                                writeValue.value,
                                writeValue.indexRange
                            )
                            StatusCode.GOOD
                        } catch (e: UaException) {
                            e.statusCode
                        }
                    )
            }
        }

        // Delegated property writes only complete once the batch has been executed.
        batchWriteContext.execute()

        // Status codes come back in the same order as writeValues.
        return FutureUtils.sequence(writeFutures).await()
    }

    internal fun writeNonValues(
        context: AttributeServices.WriteContext,
        writeValues: List<WriteValue>
    ): List<StatusCode> =
        writeValues.map { writeValue ->
            val node = getNodeManager().get(writeValue.nodeId) as? UaNode
            when {
                node == null -> StatusCode(StatusCodes.Bad_NodeIdUnknown)
                else ->
                    try {
                        node.writeAttribute(
                            AttributeContext(context),
                            writeValue.attributeId,
                            writeValue.value,
                            writeValue.indexRange
                        )
                        StatusCode.GOOD
                    } catch (e: UaException) {
                        e.statusCode
                    }
            }.also {
                // Every write is logged after its status has been worked out, whether it succeeded
                // or failed.
                logger.debugx(BacnetIpAddressSpaceWriteNonValuesClosure1x1x1(writeValue))
            }
        }


    override fun onDataItemsCreated(items: List<DataItem>) {
        // groupBy leaves out a key when no item has that value, so each branch below runs only if
        // some item falls into that group.
        val partitionedDataItems = items.groupBy { isCovEnabled(it) }

        partitionedDataItems[true]?.also {
            covModel.addCovItems(it)
        }
        partitionedDataItems[false]?.also {
            // Only the polled items are tracked here; COV items are handed entirely to covModel.
            polledDataItems += it
            pollingModel.onDataItemsCreated(it)
        }
    }

    override fun onDataItemsModified(items: List<DataItem>) {
        // An item is routed by its current COV setting, so this assumes it was created on the same
        // side. An item whose setting has changed is not moved between the models here.
        val partitionedDataItems = items.groupBy { isCovEnabled(it) }

        partitionedDataItems[true]?.also {
            covModel.modifyCovItems(it)
        }
        partitionedDataItems[false]?.also {
            pollingModel.onDataItemsModified(it)
        }
    }

}
