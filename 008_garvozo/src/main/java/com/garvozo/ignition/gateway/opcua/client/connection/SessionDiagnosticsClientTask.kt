/*
 * Returns the connection's managed OpcUaClient for session diagnostics work; nothing is caught, so
 * a failure in get() surfaces to whoever runs the task.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.client.OpcUaClient

internal class SessionDiagnosticsClientTask(
    private val connection: OpcUaConnection,
) : suspend (CoroutineScope) -> OpcUaClient {
    override suspend fun invoke(scope: CoroutineScope): OpcUaClient = connection.managedClient.get()
}
