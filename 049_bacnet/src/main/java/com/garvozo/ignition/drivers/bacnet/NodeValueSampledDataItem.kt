/*
 * Supplies the sampled value for a data item by returning the node's current value, ignoring the
 * sample time. The scope and tick manager are only passed through to the SampledDataItem base.
 */
package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.gateway.opcua.util.SampledDataItem
import com.garvozo.ignition.gateway.opcua.util.TickManager
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue

/**
 * Sampled data item that samples the current value of [node].
 */
class NodeValueSampledDataItem internal constructor(
    private val node: UaVariableNode,
    dataItem: DataItem,
    scope: CoroutineScope,
    tickManager: TickManager
) :
    SampledDataItem(dataItem, scope, tickManager) {
    override suspend fun sampleCurrentValue(currentTime: Long): DataValue {
        return node.value
    }
}
