/*
 * Records a wrapped Request's queue wait and execution time in two Timers; other Request members
 * delegate unchanged.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

import com.codahale.metrics.Timer

import java.util.concurrent.TimeUnit

/**
 * A delegate for a [Request] that records its queue and execution times.
 */
class TimedRequest(val request: Request,
                   private val queueTimer: Timer,
                   private val executionTimer: Timer) : Request by request {

    override suspend fun execute(context: ExecutionContext) {
        // Queue wait is executedAtNanos minus queuedAtNanos, e.g. 5000 - 2000 = 3000 ns.
        queueTimer.update(context.executedAtNanos - context.queuedAtNanos, TimeUnit.NANOSECONDS)

        try {
            request.execute(context)
        } finally {
            // Runs in finally, so failed or cancelled executions are timed too.
            val executionDuration = System.nanoTime() - context.executedAtNanos
            executionTimer.update(executionDuration, TimeUnit.NANOSECONDS)
        }
    }
}
