/*
 * Describes prioritized suspending work that receives its executor, plus queue and run timestamps
 * in nanoseconds, through an execution context.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

interface Request {
    enum class Priority {
        REGULAR,
        ELEVATED,
        CRITICAL
    }

    val priority: Priority
    suspend fun execute(context: ExecutionContext)

    interface ExecutionContext {
        val requestExecutor: RequestExecutor
        val queuedAtNanos: Long
        val executedAtNanos: Long
    }
}
