/*
 * Turns each write request into a Milo WriteValue aimed at its node's Value attribute. It sends
 * them all through the connection's writeStatuses helper and maps each returned StatusCode to a
 * QualityCode. The WriteValues are built in the same order as the requests.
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
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

/**
 * Writes the given [OPCWriteRequest]s with [client] and returns the resulting qualities.
 */
internal class OpcUaConnectionWriteDefaultImplsClosure4(
    private val write: OpcUaConnectionWrite,
    private val writes: List<OPCWriteRequest>,
    private val client: OpcUaClient,
) : suspend CoroutineScope.() -> List<QualityCode> {

    override suspend fun invoke(scope: CoroutineScope): List<QualityCode> {
        // build out all the WriteValue requests
        val writeValues = ArrayList<WriteValue>(writes.size)
        writes.forEach {
            // A node id that fails to resolve becomes NodeId.NULL_VALUE instead of being dropped,
            // so each request still yields exactly one WriteValue.
            val nodeId = it.nodeId.toNodeId(client).orElse(NodeId.NULL_VALUE)
            // valueOnly carries no status or timestamps, so only the value itself is written.
            val value = DataValue.valueOnly(Variant(it.value))

            // An absent index range becomes null, which under OPC UA addresses the whole value; a
            // present one passes its range string through.
            writeValues += WriteValue(
                nodeId,
                AttributeId.Value.uid(),
                it.indexRange.map(IndexRangeToRange).orElse(null),
                value,
            )
        }

        // actually do the write and pull out the status
        return write.writeStatuses(client, writeValues).map(StatusCode::toQuality)
    }
}
