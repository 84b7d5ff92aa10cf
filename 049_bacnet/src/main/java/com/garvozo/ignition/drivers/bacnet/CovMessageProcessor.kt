/*
 * Drains the actor's message channel and hands each message, in arrival order, to the owning COV
 * model, so messages are handled one at a time.
 */
package com.garvozo.ignition.drivers.bacnet

import kotlinx.coroutines.channels.ActorScope
import kotlinx.coroutines.channels.consumeEach

internal class CovMessageProcessor(
    private val owner: BacnetIpAddressSpace.CovModel
) : suspend (ActorScope<BacnetIpAddressSpace.Message>) -> Unit {
    override suspend fun invoke(scope: ActorScope<BacnetIpAddressSpace.Message>) {
        scope.channel.consumeEach {
            owner.onMessageReceived(it)
        }
    }
}
