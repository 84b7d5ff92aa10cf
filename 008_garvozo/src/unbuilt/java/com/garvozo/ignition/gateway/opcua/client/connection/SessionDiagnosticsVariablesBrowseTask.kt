/*
 * Lists the references under the node that ref points to. The expanded id becomes a local NodeId
 * via the client's namespace table, the connection builds a browse description from it and the
 * Variable node class value, and connection.browse runs that description with uint 0 as its third
 * argument.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.gateway.opcua.util.localNodeId
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription

internal class SessionDiagnosticsVariablesBrowseTask(
    private val connection: OpcUaConnection,
    private val ref: ReferenceDescription,
    private val client: OpcUaClient,
) : suspend (CoroutineScope) -> List<ReferenceDescription> {
    // Any failure while browsing yields no references.
    override suspend fun invoke(scope: CoroutineScope): List<ReferenceDescription> = runCatching {
        // A failure in this conversion is also caught by runCatching and gives the empty list.
        val nodeId = ref.localNodeId(client.namespaceTable)
        val description = connection.getBrowseDesc(nodeId, NodeClass.Variable.value)
        connection.browse(client, description, Unsigned.uint(0))
    }.getOrElse { emptyList() }
}
