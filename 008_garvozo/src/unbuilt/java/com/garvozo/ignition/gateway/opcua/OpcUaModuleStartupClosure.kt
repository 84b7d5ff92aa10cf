/*
 * Awaits the shared OpcUaModule server's startup future without blocking a thread and returns the
 * started server; a failed future rethrows here.
 */
package com.garvozo.ignition.gateway.opcua

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.sdk.server.OpcUaServer

// Starts the OpcUaServer.
internal class OpcUaModuleStartupClosure : suspend (CoroutineScope) -> OpcUaServer {
    override suspend fun invoke(scope: CoroutineScope): OpcUaServer {
        return OpcUaModule.server.startup().await()
    }
}
