/*
 * Browses the fixed Server_ServerDiagnostics_SessionsDiagnosticsSummary node, building its browse
 * description with the Object node class value and running it through connection.browse with uint
 * 0; no reference has to be resolved first.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription

internal class SessionSummaryBrowseTask(
    private val connection: OpcUaConnection,
    private val client: OpcUaClient,
) : suspend (CoroutineScope) -> List<ReferenceDescription> {
    override suspend fun invoke(scope: CoroutineScope): List<ReferenceDescription> {
        // Built outside runCatching, so an exception from getBrowseDesc reaches the caller instead
        // of giving an empty list.
        val description = connection.getBrowseDesc(
            Identifiers.Server_ServerDiagnostics_SessionsDiagnosticsSummary,
            NodeClass.Object.value,
        )
        // Any failure while browsing yields no references.
        return runCatching {
            description.run { connection.browse(client, this, Unsigned.uint(0)) }
        }.getOrElse { emptyList() }
    }
}
