/*
 * Browses the Object-class children of the server's sessions diagnostics summary node. It runs as
 * a suspend function object and returns an empty list on failure.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription

/** Browse [NodeIds.Server_ServerDiagnostics_SessionsDiagnosticsSummary] children. */
internal class SessionSummaryBrowseTask(
    private val connection: OpcUaConnection,
    private val client: OpcUaClient,
) : suspend (CoroutineScope) -> List<ReferenceDescription> {

    override suspend fun invoke(scope: CoroutineScope): List<ReferenceDescription> {
        // The browse description is built outside runCatching, so an exception from getBrowseDesc
        // propagates instead of becoming an empty list.
        val browseDescription =
            connection.getBrowseDesc(NodeIds.Server_ServerDiagnostics_SessionsDiagnosticsSummary, NodeClass.Object.value)
        return runCatching {
            // Any failure during the browse call is swallowed and mapped to an empty list.
            connection.browse(client, browseDescription, uint(0))
        }.getOrDefault(listOf())
    }
}
