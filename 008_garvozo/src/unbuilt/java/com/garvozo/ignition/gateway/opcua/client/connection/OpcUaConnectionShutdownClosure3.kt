/*
 * Wraps the client manager's uninitialize call as a suspend function of a coroutine scope, bounded
 * by a ten-second timeout.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Uninitializes the connection's client manager, giving up after 10 seconds.
 */
internal class OpcUaConnectionShutdownClosure3(
    private val connection: OpcUaConnection
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Exceeding ten seconds throws TimeoutCancellationException.
        withTimeout(10_000) {
            connection.clientManager.uninitialize()
        }
    }
}
