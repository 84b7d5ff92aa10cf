/*
 * Wraps the connection's managed client uninitialize call as a suspend function object.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope

/** Uninitialize the connection's managed client. */
internal class UninitializeClientTask(
    private val connection: OpcUaConnection,
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is unused, and any exception from uninitialize propagates to the caller.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        connection.managedClient.uninitialize()
    }
}
