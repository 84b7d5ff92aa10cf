/*
 * Sends each queued request through the executor onto the producer's channel, after first
 * resetting the shared elevated counter to zero.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.ProducerScope

internal class RegularRequestForwarder2(
    private val elevatedCount: AtomicReference<Int?>,
    private val executor: RequestExecutor,
    private val producer: ProducerScope<RequestExecutor.QueuedRequest>
) : suspend (RequestExecutor.QueuedRequest) -> Unit {

    override suspend fun invoke(queuedRequest: RequestExecutor.QueuedRequest) {
        // Whatever count was stored, such as 3, becomes 0 before the request is sent.
        elevatedCount.set(0)
        executor.sendRequestOnChannel(queuedRequest, producer.channel)
    }
}
