package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Shuts down the connection's subscription model, giving up after 10 seconds.
 */
internal class OpcUaConnectionShutdownClosure4(
    private val connection: OpcUaConnection
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // 10_000 is milliseconds; if shutdown does not finish in time,
        // TimeoutCancellationException propagates to the caller.
        withTimeout(10_000) {
            connection.subscriptionModel.shutdown()
        }
    }
}
