/*
 * Wraps a request so that it repeats at a fixed rate. Each run records its start time and then
 * delegates to the wrapped request. Unless canceled, it then launches a DelayedRescheduleTask on
 * the executor's coroutine scope, passing the part of the period that is left. Canceling stops
 * both the next run and any further rescheduling.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.launch

class ScheduledRequest(
    val request: Request,
    rate: Duration
) : Request {

    override val priority: Request.Priority
        get() = request.priority

    private val rateNanos = rate.toNanos()

    internal val canceled = AtomicBoolean(false)

    private val lastExecution = AtomicLong(-1)

    override suspend fun execute(context: Request.ExecutionContext) {
        if (canceled.get().not()) {
            lastExecution.set(System.nanoTime())
            try {
                request.execute(context)
            } finally {
                // Rescheduling sits in finally, so a request that throws still keeps its schedule.
                reschedule(context)
            }
        }
    }

    fun cancel() {
        canceled.set(true)
    }

    private fun reschedule(context: Request.ExecutionContext) {
        if (canceled.get().not()) {
            val now = System.nanoTime()

            val executionDurationNanos = now - lastExecution.get()

            // The time the run took is subtracted from the period. For example, a 1000 ms rate and
            // a 300 ms run give 700 ms. A run longer than the rate is clamped to 0 rather than
            // going negative.
            val nextExecutionNanos = max(0L, rateNanos - executionDurationNanos)
            // Converting to milliseconds truncates, so 700.9 ms becomes 700.
            val nextExecutionMillis = TimeUnit.MILLISECONDS.convert(nextExecutionNanos, TimeUnit.NANOSECONDS)

            context.requestExecutor.coroutineScope.launch(
                block = DelayedRescheduleTask(nextExecutionMillis, this, context)
            )
        }
    }
}
