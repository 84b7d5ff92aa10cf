package com.garvozo.ignition.gateway.opcua.drivers

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Polling function, executed on a worker coroutine which will poll the request channel
 * and execute individual requests.
 */
internal class RequestPoller(
    private val executor: RequestExecutor,
    private val parentJob: CompletableJob,
    private val requestChannel: ReceiveChannel<Request>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Each channel element goes to only one receiver, so pollers sharing a channel never run the
     * same request twice.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The loop ends only when the channel is closed and emptied; each request runs to
        // completion before the next is received.
        for (request in requestChannel) {
            // CancellationException is a Throwable too, so a cancelled request is also logged as a
            // warning here.
            try {
                // Catching Throwable keeps one failing request from ending this worker and
                // stranding the rest of the channel.
                request.execute(executor)
            } catch (t: Throwable) {
                // The failure is logged and then dropped, so the next request still runs.
                executor.logger.warn("Uncaught Throwable executing $request: ${t.message}", t)
            }
        }
    }
}
