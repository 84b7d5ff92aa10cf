/*
 * Asks the connection's subscription model for node details of one named subscription. It posts a
 * GetNodeDetails message and suspends on that message's deferred reply.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class OpcUaConnectionDiagnosticsImplTryGetNodeDetailsClosure(
    private val diagnostics: OpcUaConnection.DiagnosticsImpl,
    private val subscriptionName: String
) : suspend (CoroutineScope) -> List<NodeDetails>? {
    override suspend fun invoke(scope: CoroutineScope): List<NodeDetails>? =
        withTimeoutOrNull(10_000) {
            OpcUaSubscriptionModel.Message.GetNodeDetails(subscriptionName).also {
                diagnostics.connection.subscriptionModel.offerMessage(it)
            }.deferredDetails.await()
        }

    private val OpcUaConnection.DiagnosticsImpl.connection
        get() = context as OpcUaConnection
}
