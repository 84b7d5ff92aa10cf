package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
* Requests the subscription details, giving up after 10 seconds.
* @return List<SubscriptionDetails> including details of all active subscriptions,
* or null if the request timed out.
*/
internal class OpcUaConnectionConnectionDiagnosticsImplTryGetSubscriptionDetailsClosure(
   private val connection: OpcUaConnection
) : suspend (CoroutineScope) -> List<SubscriptionDetails>? {

   /**
    * Waits at most 10,000 ms; a timeout yields null rather than a TimeoutCancellationException.
    */
   override suspend fun invoke(scope: CoroutineScope): List<SubscriptionDetails>? = withTimeoutOrNull(10_000) {
      val message = OpcUaSubscriptionModel.Message.GetSubscriptionDetails()
      // The reply arrives through the message's deferredDetails, completed by the subscription
      // model's consumer.
      connection.subscriptionModel.offerMessage(message)

      message.deferredDetails.await()
   }
}
