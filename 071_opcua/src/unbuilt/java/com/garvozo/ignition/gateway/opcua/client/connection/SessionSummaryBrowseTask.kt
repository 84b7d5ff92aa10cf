/*
 * Browses the server's SessionsDiagnosticsSummary node for Object children through a given client
 * session and returns the descriptions found. Unlike the other browse tasks, only the browse call
 * itself is guarded.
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
    private val managedSession: OpcUaClient
) : suspend (CoroutineScope) -> List<ReferenceDescription> {

    override suspend fun invoke(scope: CoroutineScope): List<ReferenceDescription> = run {
        // Built outside the try, so an exception from getBrowseDesc reaches the caller.
        val diagnosticSummaryDesc = connection.getBrowseDesc(
            Identifiers.Server_ServerDiagnostics_SessionsDiagnosticsSummary,
            NodeClass.Object.value
        )
        try {
            connection.browse(managedSession, diagnosticSummaryDesc, Unsigned.uint(0))
        } catch (error: Throwable) {
            // Browse failures of any throwable type give an empty list.
            listOf()
        }
    }
}
