/*
 * Calls the standard Server.ResendData method for one subscription id and logs the outcome on the
 * connection's logger. The connection supplies both the managed client and the logger; the
 * subscription id is fixed when the closure is built. No value is returned, and every result, good
 * or bad, ends only in a log line.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.structured.CallMethodRequest

/**
 * Holds the connection and subscription id until the closure is invoked inside a coroutine scope.
 */
internal class OpcUaConnectionMiloSubscriptionListenerOnNotificationDataLostClosure2(
    private val connection: OpcUaConnection,
    private val subscriptionId: UInteger
) : suspend (CoroutineScope) -> Unit {

    // Asks the server to resend the data of the subscription whose notifications were lost.
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The subscription id is the single input argument; await suspends until the future
            // from call completes, without blocking a thread.
            connection.managedClient.get().call(
                CallMethodRequest(
                    Identifiers.Server,
                    Identifiers.Server_ResendData,
                    arrayOf(Variant(subscriptionId))
                )
            ).await()
                .let { result ->
                    val statusCode = result.statusCode
                    // Only the call's overall status is checked; any output arguments in the
                    // result are ignored.
                    if (statusCode.isGood) {
                        connection.logger.info("ResendData for subscriptionId=$subscriptionId succeeded")
                    } else {
                        connection.logger.warn("ResendData for subscriptionId=$subscriptionId failed: $statusCode")
                    }
                }
        } catch (ex: Exception) {
            // Failures to get the client or complete the call are logged with the exception
            // message and not rethrown.
            connection.logger.warn("ResendData for subscriptionId=$subscriptionId failed: ${ex.message}")
        }
    }
}
