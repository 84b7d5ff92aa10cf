/*
 * Suspendable closure that starts an OPC UA browse of the server's sessions diagnostics summary
 * node, using a browse description that the owning connection builds for the Object node class.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.CoroutineScope

import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult

/**
 * Browses the server's sessions diagnostics summary node.
 */
internal class OpcUaConnectionServerDiagnosticsImplGetSessionDiagnosticsSummaryBrowseClosure(
    private val impl: OpcUaConnection.ServerDiagnosticsImpl,
    private val client: OpcUaClient
) : suspend (CoroutineScope) -> CompletableFuture<BrowseResult> {

    /**
     * The scope is unused, and the client's future is returned without being awaited, so
     * completion and errors reach only whoever joins it.
     */
    override suspend fun invoke(scope: CoroutineScope): CompletableFuture<BrowseResult> = client.browse(
        impl.connection.getBrowseDesc(
            Identifiers.Server_ServerDiagnostics_SessionsDiagnosticsSummary,
            NodeClass.Object.value
        )
    )
}
