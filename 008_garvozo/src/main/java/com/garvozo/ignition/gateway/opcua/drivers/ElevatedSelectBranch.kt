/*
 * Raises the shared elevatedCount by one, then forwards the request to the executor's
 * sendRequestOnChannel on the producer scope's channel.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.channels.ProducerScope

internal class ElevatedSelectBranch(
    private val executor: RequestExecutor,
    private val producerScope: ProducerScope<Request>,
    private val elevatedCount: AtomicReference<Int?>
) : suspend (Request) -> Unit {
    override suspend fun invoke(request: Request) {
        // A null count is read as 0, so null becomes 1 and 3 becomes 4.
        elevatedCount.set((elevatedCount.get() ?: 0) + 1)
        executor.sendRequestOnChannel(request, producerScope.channel)
    }
}
