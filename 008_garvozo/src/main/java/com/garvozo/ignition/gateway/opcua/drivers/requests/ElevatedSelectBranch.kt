package com.garvozo.ignition.gateway.opcua.drivers.requests

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.ProducerScope

/**
 * Increments the elevated count, then sends the selected request on the producer's channel.
 */
internal class ElevatedSelectBranch(
    private val executor: RequestExecutor,
    private val producer: ProducerScope<RequestExecutor.QueuedRequest>,
    private val elevatedCount: AtomicReference<Int?>
) : suspend (RequestExecutor.QueuedRequest) -> Unit {
    /**
     * In the producer this runs once the count is at or past the ratio, so the count can rise
     * above it, e.g. from 3 to 4 with a ratio of 3.
     */
    override suspend fun invoke(request: RequestExecutor.QueuedRequest) {
        // Throws a NullPointerException if the count was never set; get and set are separate
        // calls, so the increment is not atomic.
        elevatedCount.set(elevatedCount.get()!! + 1)
        executor.sendRequestOnChannel(request, producer.channel)
    }
}
