/*
 * Asks the connection's subscription model for details of every subscription. It posts a
 * GetSubscriptionDetails message and awaits its deferred result.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class OpcUaConnectionDiagnosticsImplTryGetSubscriptionDetailsClosure(
    private val diagnostics: OpcUaConnection.DiagnosticsImpl
) : suspend (CoroutineScope) -> List<SubscriptionDetails>? {
    override suspend fun invoke(scope: CoroutineScope): List<SubscriptionDetails>? =
        withTimeoutOrNull(10_000) {
            OpcUaSubscriptionModel.Message.GetSubscriptionDetails().also {
                diagnostics.connection.subscriptionModel.offerMessage(it)
            }.deferredDetails.await()
        }

    private val OpcUaConnection.DiagnosticsImpl.connection
        get() = context as OpcUaConnection
}
