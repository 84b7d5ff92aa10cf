/*
 * Reads a list of server nodes as a suspendable function on a coroutine scope, using the managed
 * client of the given OpcUaConnectionRead.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.common.model.values.QualifiedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

internal class OpcUaConnectionReadDefaultImplsClosure4(
    private val read: OpcUaConnectionRead,
    private val serverNodeIds: List<ServerNode>
) : suspend CoroutineScope.() -> List<QualifiedValue> {

    override suspend fun invoke(scope: CoroutineScope): List<QualifiedValue> {
        val managed = read.getManagedClient()
        val client = managed.get()

        val timeout = read.getConnectionSettings().requestTimeout

        // If readValues outlasts the connection's requestTimeout, withTimeout cancels it and
        // throws TimeoutCancellationException.
        return withTimeout(timeout) {
            read.readValues(client, serverNodeIds)
        }
    }
}
