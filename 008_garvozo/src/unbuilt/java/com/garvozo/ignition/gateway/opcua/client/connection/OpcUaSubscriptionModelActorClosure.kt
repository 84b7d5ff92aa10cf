package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.channels.ActorScope
import kotlinx.coroutines.selects.whileSelect

/*
 * Receives messages from the actor channel and processes them one at a time.
 */
internal class OpcUaSubscriptionModelActorClosure(
    private val model: OpcUaSubscriptionModel
) : suspend (ActorScope<OpcUaSubscriptionModel.Message>) -> Unit {

    /**
     * Messages are handled strictly in arrival order, one finishing before the next starts, so
     * onMessageReceived never runs concurrently with itself.
     */
    override suspend fun invoke(actorScope: ActorScope<OpcUaSubscriptionModel.Message>) {
        whileSelect {
            // When there is a message, process it, or else stop
            actorScope.channel.onReceiveOrNull {
                when (it) {
                    // A null receive means the channel was closed; returning false ends
                    // whileSelect and with it the actor.
                    null -> false
                    else -> {
                        model.onMessageReceived(it)
                        true
                    }
                }
            }
        }
    }
}
