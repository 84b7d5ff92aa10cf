package com.garvozo.ignition.gateway.opcua.drivers

import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * [ScheduledRequest] is a simple [Request] wrapper which will re-offer itself to its parent
 * [RequestExecutor] after executing the wrapped [request], no sooner than the given rate after
 * the last execution, for a perpetual loop.
 *
 * Cancellation needs to be done explicitly via [cancel].
 */
class ScheduledRequest(
    val request: Request,
    rate: Duration,
    override val priority: Request.Priority = Request.Priority.REGULAR
) : Request {
    private val canceled = AtomicBoolean(false)
    private val lastExecution = AtomicLong(-1L)
    private val rateNanos: Long = rate.toNanos()

    override suspend fun execute(executor: RequestExecutor) {
        if (!canceled.get()) {
            // Stamped before executing, so the rate is measured start to start rather than from
            // completion.
            lastExecution.set(System.nanoTime())
            try {
                request.execute(executor)
            } finally {
                reschedule(executor)
            }
        }
    }

    fun cancel() {
        canceled.set(true)
    }

    private fun reschedule(executor: RequestExecutor) {
        if (!canceled.get()) {
            val now = System.nanoTime()
            val timeSinceLastExecution = now - lastExecution.get()
            // Clamped at 0 so a run longer than the rate is re-offered immediately rather than
            // with a negative delay; e.g. rate 1000 ms after a 300 ms run gives a 700 ms delay.
            val delayNanos = max(0L, rateNanos - timeSinceLastExecution)
            // Converting truncates to whole milliseconds, so delays under 1 ms become 0.
            val delayMillis = TimeUnit.MILLISECONDS.convert(delayNanos, TimeUnit.NANOSECONDS)
            executor.coroutineScope.launch {
                delay(delayMillis)
                // Re-offered from a launched coroutine so execute returns without waiting out the
                // delay; a cancel during the delay is only seen at the next execute.
                executor.offer(this@ScheduledRequest)
            }
        }
    }
}
