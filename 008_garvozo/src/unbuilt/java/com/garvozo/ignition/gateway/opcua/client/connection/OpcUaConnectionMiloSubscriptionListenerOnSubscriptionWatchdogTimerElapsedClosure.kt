/*
 * Wraps one removal step as a suspend function taking a coroutine scope, so a caller can run it
 * inside a coroutine; it removes the subscription by its id.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaSubscription

// Deletes the subscription whose watchdog timer elapsed.
internal class OpcUaConnectionMiloSubscriptionListenerOnSubscriptionWatchdogTimerElapsedClosure(
   private val connection: OpcUaConnection,
   private val subscription: UaSubscription
) : suspend (CoroutineScope) -> Unit {

   override suspend fun invoke(scope: CoroutineScope) {
      // The client is fetched from the connection each time this runs, not captured when the
      // closure is built.
      val client: OpcUaClient = connection.managedClient.get()
      client.subscriptionManager.deleteSubscription(subscription.subscriptionId)
   }
}
