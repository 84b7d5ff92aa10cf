package com.garvozo.ignition.gateway.opcua.scripting

import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaConnection
import kotlinx.coroutines.CoroutineScope
import org.python.core.PyTuple

/**
 * Suspending task that calls one OPC UA method on the connection's managed client and returns the
 * outputs as a Python tuple.
 */
internal class CallMethodTask(
    private val connection: OpcUaConnection,
    private val functions: OpcUaGatewayScriptingFunctions,
    private val objectId: String,
    private val methodId: String,
    private val inputs: List<Any?>
) : suspend (CoroutineScope) -> PyTuple {
    /**
     * The object and method ids are resolved in one step; the call below uses only the resolved
     * node ids, never the input strings.
     */
    override suspend fun invoke(scope: CoroutineScope): PyTuple {
        // Suspends until the connection has a client; the client is needed here only to resolve
        // the node ids against its namespace table.
        val client = connection.managedClient.get()

        val (objectNodeId, methodNodeId) = functions.parseNodeIds(client, objectId, methodId)

        // Inputs are passed through unchanged, in order, to callMethod.
        return callMethod(connection, objectNodeId, methodNodeId, inputs)
    }
}
