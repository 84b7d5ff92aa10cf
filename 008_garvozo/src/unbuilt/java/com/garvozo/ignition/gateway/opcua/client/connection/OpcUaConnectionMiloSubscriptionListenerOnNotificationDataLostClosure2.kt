/*
 * Runs as a suspend task for one subscription id. It sends a single Call request through the
 * connection's ClientManager and only logs the outcome, so neither a result nor an error reaches
 * the caller.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await

import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest

/**
 * Calls the standard OPC UA `ResendData` Method on the Server for [subscriptionId].
 */
internal class OpcUaConnectionMiloSubscriptionListenerOnNotificationDataLostClosure2(
    private val listener: OpcUaConnection.MiloSubscriptionListener,
    private val subscriptionId: UInteger
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // If fetching the client or awaiting the call future throws, the catch below takes it,
            // so a failed ResendData never propagates.
            val response = listener.connection.clientManager.get().call(
                CallMethodRequest(
                    Identifiers.Server,
                    Identifiers.Server_ResendData,
                    arrayOf(Variant(subscriptionId))
                )
            ).await()

            // A bad status from the server arrives as a completed response, not an exception, so
            // it is logged here instead of in the catch.
            if (response.statusCode.isGood) {
                listener.connection.logger.info("ResendData for subscriptionId=$subscriptionId succeeded")
            } else {
                listener.connection.logger.warn("ResendData for subscriptionId=$subscriptionId failed: ${response.statusCode}")
            }
        } catch (ex: Exception) {
            listener.connection.logger.warn("ResendData for subscriptionId=$subscriptionId failed: ${ex.message}")
        }
    }
}
