/*
 * Wraps a request so that each run offers it back to its executor after the rate period, timed
 * from that run's start, until cancel is called. Every other Request member is delegated to the
 * wrapped request.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

import java.time.Duration
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.NANOSECONDS
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ScheduledRequest(val request: Request, rate: Duration) : Request by request {

    private val canceled = AtomicBoolean(false)
    private val lastExecution = AtomicLong(-1L)
    private val rateNanos: Long = rate.toNanos()

    override suspend fun execute(context: Request.ExecutionContext) {
        if (!canceled.get()) {
            // The time is recorded before the run, so the run's own duration counts toward the
            // wait.
            lastExecution.set(System.nanoTime())
            try {
                request.execute(context)
            } finally {
                // Rescheduling happens in finally, so a failing run is still repeated.
                reschedule(context.requestExecutor)
            }
        }
    }

    /**
     * A pending delayed offer still fires after cancel, but execute then does nothing and does not
     * reschedule.
     */
    fun cancel() = canceled.set(true)

    private fun reschedule(executor: RequestExecutor) {
        if (!canceled.get()) {
            val nextExecution = System.nanoTime() - lastExecution.get()
            // With a 1000 ms rate, a 300 ms run waits 700 ms; a 1500 ms run waits 0.
            val delayNanos = max(0L, rateNanos - nextExecution)
            val delayMs = MILLISECONDS.convert(delayNanos, NANOSECONDS)

            executor.coroutineScope.launch {
                delay(delayMs)
                executor.offer(this@ScheduledRequest)
            }
        }
    }

}
