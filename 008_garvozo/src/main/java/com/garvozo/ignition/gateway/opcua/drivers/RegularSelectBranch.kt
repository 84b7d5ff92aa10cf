/*
 * Clears the shared elevatedCount before forwarding the request to the executor's
 * sendRequestOnChannel on the producer scope's channel.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.channels.ProducerScope

internal class RegularSelectBranch(
    private val executor: RequestExecutor,
    private val producerScope: ProducerScope<Request>,
    private val elevatedCount: AtomicReference<Int?>
) : suspend (Request) -> Unit {
    override suspend fun invoke(request: Request) {
        // Stores 0 rather than null, and the elevated branches count up from it, so 0 becomes 1.
        elevatedCount.set(0)
        executor.sendRequestOnChannel(request, producerScope.channel)
    }
}
