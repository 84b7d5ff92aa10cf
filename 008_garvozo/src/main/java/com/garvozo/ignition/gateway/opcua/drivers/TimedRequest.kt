package com.garvozo.ignition.gateway.opcua.drivers

import java.util.concurrent.TimeUnit

/**
 * [TimedRequest] is a simple [Request] wrapper that records queue and execution times of
 * the wrapped [Request] in the owning [RequestExecutor]'s timers.
 */
class TimedRequest internal constructor(
    private val owner: RequestExecutor,
    private val request: Request
) : Request {
    /**
     * Read once at construction, so the wrapper keeps the priority the wrapped request had when it
     * was wrapped.
     */
    override val priority: Request.Priority = request.priority
    /**
     * Captured when the wrapper is built, so queue delay covers the time from wrapping until
     * execution.
     */
    private val queuedAtNanos: Long = System.nanoTime()

    override suspend fun execute(executor: RequestExecutor) {
        val executedAtNanos = System.nanoTime()
        // Example: wrapped at 1,000 ns and executed at 4,000 ns records a queue delay of 3,000 ns.
        val queueDelayNanos = executedAtNanos - queuedAtNanos
        owner.queueTimer.update(queueDelayNanos, TimeUnit.NANOSECONDS)
        // Execution time is recorded in finally, so it is kept even when the request throws.
        try {
            request.execute(executor)
        } finally {
            val durationNanos = System.nanoTime() - executedAtNanos
            owner.executionTimer.update(durationNanos, TimeUnit.NANOSECONDS)
        }
    }
}
