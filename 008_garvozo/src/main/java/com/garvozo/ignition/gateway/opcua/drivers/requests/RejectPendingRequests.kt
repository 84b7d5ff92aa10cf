/*
 * Empties a request channel without suspending, passing each leftover request and the stored
 * cancellation to the executor's rejection handler.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel

/**
 * Drains the channel, rejecting every remaining request with the given cancellation.
 */
internal class RejectPendingRequests(
    private val cancellationException: CancellationException,
    private val executor: RequestExecutor
) : (Channel<RequestExecutor.QueuedRequest>) -> Unit {
    override fun invoke(c: Channel<RequestExecutor.QueuedRequest>) {
        while (true) {
            // tryReceive gives null once the channel is empty or closed, ending the loop; it never
            // waits for new requests.
            val r = c.tryReceive().getOrNull()
            if (r != null)
                executor.rejectedExecutionHandler(r.request, cancellationException)
            else
                break
        }
    }
}
