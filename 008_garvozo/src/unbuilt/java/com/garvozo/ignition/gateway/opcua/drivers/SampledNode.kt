/*
 * Produces sampled values for one monitored item by reading the requested attribute from a node
 * that is looked up again on every sample. The base class receives the item, the coroutine scope
 * and the module's tick manager, and this override supplies each value.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.util.SampledDataItem
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn

internal class SampledNode(
    item: DataItem,
    scope: CoroutineScope,
    private val getNode: () -> UaNode?
) : SampledDataItem(item, scope, OpcUaModule.tickManager) {
    /**
     * Because getNode runs on every call, a node that is missing at sample time yields
     * Bad_NodeIdUnknown. Attribute id, index range and encoding come from the item's ReadValueId,
     * and both timestamps are requested.
     */
    override suspend fun sampleCurrentValue(currentTime: Long): DataValue = getNode()?.run {
        readAttribute(
            AttributeContext(nodeContext.server),
            item.readValueId.attributeId,
            TimestampsToReturn.Both,
            item.readValueId.indexRange,
            item.readValueId.dataEncoding
        )
    } ?: DataValue(StatusCodes.Bad_NodeIdUnknown)
}
