/*
 * Wraps teardown of a connection's client as a suspending function with a CoroutineScope receiver,
 * so it can be passed to builders such as launch.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope

// Uninitializes the connection's managed client.
internal class OpcUaConnectionShutdownClosure3x1(
    private val connection: OpcUaConnection
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        connection.managedClient.uninitialize()
    }
}
