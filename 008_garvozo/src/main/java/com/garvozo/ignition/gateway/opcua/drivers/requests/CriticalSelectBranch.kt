/*
 * Hands a selected queued request to the executor's sendRequestOnChannel for the producer's
 * channel; the shared elevated count it is given is neither read nor changed.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.ProducerScope

/**
 * Sends the selected request on the producer's channel.
 */
internal class CriticalSelectBranch(
    private val executor: RequestExecutor,
    private val producer: ProducerScope<RequestExecutor.QueuedRequest>,
    @Suppress("unused") private val elevatedCount: AtomicReference<Int?>
) : suspend (RequestExecutor.QueuedRequest) -> Unit {
    override suspend fun invoke(request: RequestExecutor.QueuedRequest) {
        executor.sendRequestOnChannel(request, producer.channel)
    }
}
