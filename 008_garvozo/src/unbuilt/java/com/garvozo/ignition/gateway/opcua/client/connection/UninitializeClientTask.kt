/*
 * Wraps the stored connection's teardown as a suspending function with a CoroutineScope receiver,
 * so builders such as launch can run it directly.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope

// Shuts down the connection's subscription model.
internal class UninitializeClientTask(
    private val connection: OpcUaConnection
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        connection.subscriptionModel.shutdown()
    }
}
