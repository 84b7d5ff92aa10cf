/*
 * Shutdown step that queues a store-last-known-qualities message to the subscription model, then
 * shuts the model down under a time limit.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

internal class OpcUaConnectionShutdownClosure2(
    private val connection: OpcUaConnection
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        connection.subscriptionModel.sendMessage(OpcUaSubscriptionModel.Message.StoreLastKnownQualities)
        // If shutdown runs past 30000 ms, withTimeout throws TimeoutCancellationException out of
        // invoke.
        withTimeout(30000L) { connection.subscriptionModel.shutdown() }
    }
}
