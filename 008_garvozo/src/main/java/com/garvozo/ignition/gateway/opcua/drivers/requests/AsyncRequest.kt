/*
 * Adapts callback-style requests to the suspending Request contract: the suspending execute wraps
 * the given context and passes it to the plain execute, whose close call resumes the caller.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

import java.io.Closeable
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

interface AsyncRequest : Request {

    // Suspends until the request closes the context it was handed.
    override suspend fun execute(context: Request.ExecutionContext) {
        suspendCoroutine<Unit> { continuation ->
            try {
                // Delegation forwards the executor and both timestamps to the original context, so
                // only close behaves differently.
                execute(object : AsyncExecutionContext, Request.ExecutionContext by context {
                    override fun close() {
                        continuation.resume(Unit)
                    }
                })
            } catch (t: Throwable) {
                continuation.resumeWithException(t)
            }
        }
    }

    interface AsyncExecutionContext : Request.ExecutionContext, Closeable {
        override fun close()
    }

    /**
     * Implementations must call close on the given context exactly once, or the suspending execute
     * never returns.
     */
    fun execute(context: AsyncExecutionContext)

}
