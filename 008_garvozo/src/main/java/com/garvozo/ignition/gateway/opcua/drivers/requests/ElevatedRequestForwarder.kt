/*
 * Forwards each queued request through the executor onto the producer's channel, after first
 * raising the shared elevated counter by one.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.ProducerScope

internal class ElevatedRequestForwarder(
    private val elevatedCount: AtomicReference<Int?>,
    private val executor: RequestExecutor,
    private val producer: ProducerScope<RequestExecutor.QueuedRequest>
) : suspend (RequestExecutor.QueuedRequest) -> Unit {

    override suspend fun invoke(queuedRequest: RequestExecutor.QueuedRequest) {
        // A null counter counts as zero, so null becomes 1 and 2 becomes 3.
        elevatedCount.set((elevatedCount.get() ?: 0) + 1)
        executor.sendRequestOnChannel(queuedRequest, producer.channel)
    }
}
