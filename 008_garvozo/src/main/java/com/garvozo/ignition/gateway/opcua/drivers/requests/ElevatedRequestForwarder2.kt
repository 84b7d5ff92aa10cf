/*
 * Sends each queued request through the executor onto the producer's channel, after first adding
 * one to the shared elevated counter.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.ProducerScope

internal class ElevatedRequestForwarder2(
    private val elevatedCount: AtomicReference<Int?>,
    private val executor: RequestExecutor,
    private val producer: ProducerScope<RequestExecutor.QueuedRequest>
) : suspend (RequestExecutor.QueuedRequest) -> Unit {

    override suspend fun invoke(queuedRequest: RequestExecutor.QueuedRequest) {
        // A null counter is read as zero, so null becomes 1 and 4 becomes 5.
        elevatedCount.set((elevatedCount.get() ?: 0) + 1)
        executor.sendRequestOnChannel(queuedRequest, producer.channel)
    }
}
