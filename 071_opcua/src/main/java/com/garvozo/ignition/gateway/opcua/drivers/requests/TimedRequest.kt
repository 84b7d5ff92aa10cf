/*
 * Wraps a request and records two Dropwizard timer samples. Before delegating, it records the time
 * spent queued (executedAt minus queuedAt). In finally it records the time from executedAt to now,
 * so runs that fail are still timed.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

import com.codahale.metrics.Timer
import java.util.concurrent.TimeUnit

class TimedRequest(
    val request: Request,
    private val queueTimer: Timer,
    private val executionTimer: Timer
) : Request {

    override val priority: Request.Priority
        get() = request.priority

    override suspend fun execute(context: Request.ExecutionContext) {
        queueTimer.update(context.executedAtNanos - context.queuedAtNanos, TimeUnit.NANOSECONDS)
        try {
            request.execute(context)
        } finally {
            executionTimer.update(System.nanoTime() - context.executedAtNanos, TimeUnit.NANOSECONDS)
        }
    }
}
