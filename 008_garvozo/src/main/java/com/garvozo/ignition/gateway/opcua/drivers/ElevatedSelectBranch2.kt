/*
 * Works like ElevatedSelectBranch: raises the shared elevatedCount by one, then sends the request
 * through the executor on the producer scope's channel.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.channels.ProducerScope

internal class ElevatedSelectBranch2(
    private val executor: RequestExecutor,
    private val producerScope: ProducerScope<Request>,
    private val elevatedCount: AtomicReference<Int?>
) : suspend (Request) -> Unit {
    override suspend fun invoke(request: Request) {
        // A null count is read as 0, so null becomes 1.
        elevatedCount.set((elevatedCount.get() ?: 0) + 1)
        executor.sendRequestOnChannel(request, producerScope.channel)
    }
}
