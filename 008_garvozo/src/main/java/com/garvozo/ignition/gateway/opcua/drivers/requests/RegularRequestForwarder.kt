/*
 * Forwards each queued request through the executor onto the producer's channel, after first
 * setting the shared elevated counter back to zero.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.ProducerScope

internal class RegularRequestForwarder(
    private val elevatedCount: AtomicReference<Int?>,
    private val executor: RequestExecutor,
    private val producer: ProducerScope<RequestExecutor.QueuedRequest>
) : suspend (RequestExecutor.QueuedRequest) -> Unit {

    override suspend fun invoke(queuedRequest: RequestExecutor.QueuedRequest) {
        // Zero is stored rather than null, so an elevated forwarder sharing this reference goes
        // from 0 to 1 next.
        elevatedCount.set(0)
        executor.sendRequestOnChannel(queuedRequest, producer.channel)
    }
}
