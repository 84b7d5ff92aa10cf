package com.garvozo.ignition.gateway.opcua.drivers.requests

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits out the rest of the schedule's period, then queues the scheduled request again on the
 * executor that ran it, unless it was cancelled meanwhile.
 */
internal class DelayedRescheduleTask(
    private val delayMillis: Long,
    private val request: ScheduledRequest,
    private val context: Request.ExecutionContext,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(delayMillis)
        // Checked after the delay, so a cancel during the wait prevents the re-offer, but a cancel
        // after this check does not.
        if (!request.canceled.get()) {
            context.requestExecutor.offer(request)
        }
    }
}
