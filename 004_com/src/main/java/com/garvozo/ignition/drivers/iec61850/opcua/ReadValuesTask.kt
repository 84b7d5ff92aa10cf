/*
 * Resolves a batch of OPC UA read requests into read targets and reads them through a grouping
 * helper. Each request is classified as a device data attribute value or a local attribute;
 * ReadTargetGroupKey then groups the targets, and ReadTargetGroupReader reads each group with the
 * stored read context, max age and timestamp setting.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import com.weldarex.iec61850.DataAttribute
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.server.AddressSpace
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

internal class ReadValuesTask(
    private val readValueIds: List<ReadValueId>,
    private val space: ModelAddressSpace,
    private val context: AddressSpace.ReadContext,
    private val maxAge: Double,
    private val timestamps: TimestampsToReturn,
) : suspend (CoroutineScope) -> List<DataValue> {

    override suspend fun invoke(scope: CoroutineScope): List<DataValue> {
        val readTargets = readValueIds.map { readValueId ->
            val uaNode = space.nodeManager[readValueId.nodeId]
            val modelNode = space.nodes[uaNode]

            // Only the Value attribute of a variable node backed by a DataAttribute goes to the
            // device; a DisplayName read on such a node, or any read of a node with no model
            // entry, is served locally.
            if (uaNode is UaVariableNode && modelNode is DataAttribute && readValueId.attributeId == AttributeId.Value.uid()) {
                ModelAddressSpace.ReadTarget.DeviceDataAttributeValue(readValueId, uaNode, modelNode)
            } else {
                ModelAddressSpace.ReadTarget.LocalAttribute(readValueId, uaNode)
            }
        }

        // Group targets by kind, handle each group together and collate the results.
        return readTargets.groupMapCollateSuspending(
            ReadTargetGroupKey,
            ReadTargetGroupReader(space, context, maxAge, timestamps),
        )
    }
}
