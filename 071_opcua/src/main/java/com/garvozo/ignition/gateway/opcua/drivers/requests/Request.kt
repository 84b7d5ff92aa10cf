/*
 * Defines a prioritized unit of suspendable work, run with the executor and the times it was
 * queued and started.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

interface Request {

    val priority: Priority

    suspend fun execute(context: ExecutionContext)

    interface ExecutionContext {
        val requestExecutor: RequestExecutor
        val queuedAtNanos: Long
        val executedAtNanos: Long
    }

    enum class Priority {
        REGULAR,
        ELEVATED,
        CRITICAL
    }
}
