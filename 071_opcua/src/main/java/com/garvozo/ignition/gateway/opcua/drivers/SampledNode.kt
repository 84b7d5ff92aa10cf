/*
 * Samples one attribute of a server node for a data item. Each sample calls getNode afresh and
 * reads the attribute, index range and data encoding named in the item's ReadValueId, with both
 * timestamps and the internal access context. If the lookup returns null, the sample is a fixed
 * status value.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import com.garvozo.ignition.gateway.opcua.OpcUaModule

import kotlinx.coroutines.CoroutineScope

import org.eclipse.milo.opcua.sdk.server.AccessContext
import org.eclipse.milo.opcua.sdk.server.AttributeReader
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn

class SampledNode(
    item: DataItem,
    scope: CoroutineScope,
    private val getNode: () -> UaNode?
) : SampledDataItem(item, scope, OpcUaModule.tickManager) {

    override suspend fun sampleCurrentValue(currentTime: Long): DataValue {
        // The lookup runs on every sample, so a node removed between samples yields the fixed
        // status on the next sample instead of a read of the old node.
        val node = getNode()
        return if (node != null) {
            AttributeReader.readAttribute(
                AccessContext.INTERNAL,
                node,
                item.readValueId.attributeId,
                TimestampsToReturn.Both,
                item.readValueId.indexRange,
                item.readValueId.dataEncoding
            )
        } else {
            // Bad status when the node is no longer present
            DataValue(2150891520L)
        }
    }

}
