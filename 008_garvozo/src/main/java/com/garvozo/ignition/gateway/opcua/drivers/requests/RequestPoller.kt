/*
 * Runs each request from the channel on the executor and keeps going after failures, stopping only
 * when the channel is closed and drained.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Executes each request received from the request channel until the channel is closed.
 */
internal class RequestPoller(
    private val executor: RequestExecutor,
    @Suppress("unused") private val parentJob: CompletableJob,
    private val requestChannel: ReceiveChannel<RequestExecutor.QueuedRequest>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends while the channel is empty.
        for (request in requestChannel) {
            try {
                request.execute(executor)
            } catch (e: CancellationException) {
                executor.logger.debug("Execution failed due to cancellation: $request", e)
                executor.rejectedExecutionHandler(request.request, e)
            } catch (t: Throwable) {
                executor.logger.warn("Execution failed due to uncaught Throwable: $request", t)
            }
        }
    }
}
