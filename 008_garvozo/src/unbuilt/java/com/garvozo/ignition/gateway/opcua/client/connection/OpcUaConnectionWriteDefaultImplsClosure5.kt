/*
 * Fetches the connection's managed client and then runs writeQualities inside the connection's
 * request timeout. If the write takes too long, withTimeout cancels it and throws a
 * TimeoutCancellationException.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.gateway.util.OPCWriteRequest

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

import org.eclipse.milo.opcua.sdk.client.OpcUaClient

/**
 * Gets the client and runs a [OpcUaConnectionWrite.writeQualities] call, requiring it to complete within
 * the connection's request timeout.
 */
internal class OpcUaConnectionWriteDefaultImplsClosure5(
    private val write: OpcUaConnectionWrite,
    private val writes: List<OPCWriteRequest>,
) : suspend CoroutineScope.() -> List<QualityCode> {

    override suspend fun invoke(scope: CoroutineScope): List<QualityCode> {
        val client = AtomicReference<OpcUaClient?>()
        // The client is fetched before the timeout starts, so time spent getting it does not count
        // against requestTimeout.
        client.set(write.managedClient.get())

        return withTimeout(write.connectionSettings.requestTimeout) {
            // The non-null assertion throws if managedClient returned null.
            write.writeQualities(client.get()!!, writes)
        }
    }
}
