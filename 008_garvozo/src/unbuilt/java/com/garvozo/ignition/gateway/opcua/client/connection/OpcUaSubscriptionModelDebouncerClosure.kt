package com.garvozo.ignition.gateway.opcua.client.connection

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.channels.ActorScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.whileSelect

/*
 * Pulls messages off the channel and delays forwarding them to the actor, so that
 * at most one message is sent per frequency interval.
 */
internal class OpcUaSubscriptionModelDebouncerClosure(
    private val model: OpcUaSubscriptionModel
) : suspend (ActorScope<OpcUaSubscriptionModel.Message.Synchronize>) -> Unit {

    override suspend fun invoke(actorScope: ActorScope<OpcUaSubscriptionModel.Message.Synchronize>) {
        // Eight seconds expressed in nanoseconds, to compare directly against System.nanoTime
        // differences.
        val frequency = TimeUnit.NANOSECONDS.convert(8L, TimeUnit.SECONDS)

        // Starting at -1 makes the first message compare against a near-zero timestamp, so it
        // usually waits only the 250 ms gather delay.
        var lastSend = -1L
        whileSelect {
            // When there is a message, process it, or else stop
            actorScope.channel.onReceiveOrNull {
                when (it) {
                    null -> false
                    else -> {
                        val messageReceived = System.nanoTime()
                        model.logger.debug("debouncer: message received")
                        // gather up any other messages
                        delay(250)
                        val elapsedSinceLastSend = messageReceived - lastSend
                        if (elapsedSinceLastSend < frequency) {
                            // Clamped to 0..frequency. For example, a send 3 s ago gives 5 s of
                            // extra delay before forwarding.
                            val delayNanos = (frequency - elapsedSinceLastSend).coerceAtLeast(0).coerceAtMost(frequency)
                            val convert = TimeUnit.MILLISECONDS.convert(delayNanos, TimeUnit.NANOSECONDS)
                            delay(convert)
                        }
                        // drain any messages that arrived in the meantime
                        var additional = 0
                        // Queued messages are all Synchronize, so discarding them loses nothing;
                        // the one received is sent on behalf of all of them.
                        while (!actorScope.channel.isEmpty) {
                            actorScope.channel.poll()
                            additional++
                        }
                        model.logger.debug("debouncer: additional=$additional")
                        model.actor.send(it)
                        // Taken after send returns, so time spent waiting on a busy actor counts
                        // toward the next interval.
                        lastSend = System.nanoTime()

                        model.logger.debug("debouncer: message sent")

                        true
                    }
                }
            }
        }
    }
}
