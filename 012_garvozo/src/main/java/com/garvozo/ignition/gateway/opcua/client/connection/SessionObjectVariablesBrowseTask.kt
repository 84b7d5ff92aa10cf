/*
 * Browses the Variable-class children of one diagnostics object reference. It runs as a suspend
 * function object and returns an empty list when anything fails.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription

/** Browse the variable children of one diagnostics object, best-effort only. */
internal class SessionObjectVariablesBrowseTask(
    private val connection: OpcUaConnection,
    private val client: OpcUaClient,
    private val reference: ReferenceDescription,
) : suspend (CoroutineScope) -> List<ReferenceDescription> {

    /**
     * Converting the node id with the client's namespace table happens inside runCatching, so an
     * unresolvable id yields an empty list, just like a failed browse.
     */
    override suspend fun invoke(scope: CoroutineScope): List<ReferenceDescription> = runCatching {
        connection.browse(
            client,
            connection.getBrowseDesc(reference.nodeId.toNodeIdOrThrow(client.namespaceTable), NodeClass.Variable.value),
            uint(0),
        )
    }.getOrDefault(listOf())
}
