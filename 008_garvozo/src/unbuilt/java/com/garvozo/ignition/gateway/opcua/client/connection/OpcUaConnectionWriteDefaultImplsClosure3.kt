/*
 * Builds one OPC UA write per request, aimed at the node's Value attribute, sends the whole batch
 * through the connection in a single call, and turns each returned status code into a quality. As
 * a suspend function of a coroutine scope it runs inside a coroutine, and the scope itself is not
 * used.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.gateway.opcua.util.toNodeId
import com.garvozo.ignition.gateway.opcua.util.toQuality
import com.garvozo.ignition.gateway.util.OPCWriteRequest

import kotlinx.coroutines.CoroutineScope

import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

/**
 * Sends a group of writes and maps the returned status codes to a list of qualities.
 */
internal class OpcUaConnectionWriteDefaultImplsClosure3(
    private val writes: List<OPCWriteRequest>,
    private val connection: OpcUaConnectionWrite,
    private val client: OpcUaClient
) : suspend (CoroutineScope) -> List<QualityCode> {

    override suspend fun invoke(scope: CoroutineScope): List<QualityCode> {
        // Mapping keeps the request order; a node id that toNodeId cannot resolve falls back to
        // NodeId.NULL_VALUE, so that request is still sent.
        val writeValues = writes.map { w ->
            val nodeId: NodeId = w.nodeId.toNodeId(client).orElse(NodeId.NULL_VALUE)
            val value = DataValue.valueOnly(Variant(w.value))
            // A missing index range becomes null, which writes the whole value.
            WriteValue(
                nodeId,
                AttributeId.Value.uid(),
                w.indexRange.map { it.range }.orElse(null),
                value
            )
        }

        return connection.writeValues(client, writeValues).map { it.toQuality() }
    }
}
