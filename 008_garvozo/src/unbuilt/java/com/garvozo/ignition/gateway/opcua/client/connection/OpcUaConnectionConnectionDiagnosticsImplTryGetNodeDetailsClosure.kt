package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
* Requests the node details associated with a particular subscription, giving up after 10 seconds.
*
* @param subscriptionName The subscription for which the node details are to be returned.
* @return List<NodeDetails> including node address details associated with the subscription,
* or null if the request timed out.
*/
internal class OpcUaConnectionConnectionDiagnosticsImplTryGetNodeDetailsClosure(
   private val subscriptionName: String,
   private val connection: OpcUaConnection
) : suspend (CoroutineScope) -> List<NodeDetails>? {

   /**
    * The 10,000 ms timeout covers both queuing the message and awaiting the reply; on expiry the
    * await is cancelled and null is returned instead of throwing.
    */
   override suspend fun invoke(scope: CoroutineScope): List<NodeDetails>? = withTimeoutOrNull(10_000) {
      val message = OpcUaSubscriptionModel.Message.GetNodeDetails(subscriptionName)
      // The message carries its own deferred, so whoever processes it completes the same object
      // awaited below.
      connection.subscriptionModel.offerMessage(message)

      message.deferredDetails.await()
   }
}
