/*
 * Builds a Managed OpcUaClient tied to a coroutine scope from two lambdas: one initializes a
 * client from the connection name and settings, the other passes its argument to uninitialize.
 */
package com.garvozo.ignition.gateway.opcua.client

import com.garvozo.ignition.gateway.opcua.util.Managed
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.client.OpcUaClient

object ManagedClient {
    const val SESSION_DATA_TYPE_TREE = "ClientManager.DataTypeTree"
    const val SESSION_OPERATION_LIMITS = "ClientManager.OperationLimits"

    /**
     * Each call constructs a new Managed instance; when either lambda runs is decided by Managed.
     */
    fun create(coroutineScope: CoroutineScope, connectionName: String, clientSettings: ClientSettings): Managed<OpcUaClient> =
        Managed(coroutineScope,
            { initialize(connectionName, clientSettings) },
            { uninitialize(it) })
}
