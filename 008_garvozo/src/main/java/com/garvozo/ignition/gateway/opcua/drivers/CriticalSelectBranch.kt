/*
 * Passes a critical request and the producer scope's channel to the executor's
 * sendRequestOnChannel, leaving the shared elevatedCount unchanged, unlike the elevated and
 * regular branches.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.channels.ProducerScope

internal class CriticalSelectBranch(
    private val executor: RequestExecutor,
    private val producerScope: ProducerScope<Request>,
    private val elevatedCount: AtomicReference<Int?>
) : suspend (Request) -> Unit {
    override suspend fun invoke(request: Request) {
        executor.sendRequestOnChannel(request, producerScope.channel)
    }
}
