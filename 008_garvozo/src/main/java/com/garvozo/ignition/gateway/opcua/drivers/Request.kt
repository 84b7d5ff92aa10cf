/*
 * Describes a suspendable request that runs through a RequestExecutor and carries one of three
 * priority levels.
 */
package com.garvozo.ignition.gateway.opcua.drivers

interface Request {
    suspend fun execute(executor: RequestExecutor)
    val priority: Priority
    enum class Priority {
        REGULAR,
        ELEVATED,
        CRITICAL
    }
}
