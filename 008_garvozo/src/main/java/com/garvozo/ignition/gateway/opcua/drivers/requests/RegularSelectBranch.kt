package com.garvozo.ignition.gateway.opcua.drivers.requests

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.ProducerScope

/**
 * Resets the elevated count, then sends the selected request on the producer's channel.
 */
internal class RegularSelectBranch(
    private val executor: RequestExecutor,
    private val producer: ProducerScope<RequestExecutor.QueuedRequest>,
    private val elevatedCount: AtomicReference<Int?>
) : suspend (RequestExecutor.QueuedRequest) -> Unit {
    /**
     * In the producer this branch serves the case where the count has reached the ratio and
     * regular is registered ahead of elevated.
     */
    override suspend fun invoke(request: RequestExecutor.QueuedRequest) {
        // Choosing this branch clears any run of elevated picks back to zero before sending.
        elevatedCount.set(0)
        executor.sendRequestOnChannel(request, producer.channel)
    }
}
