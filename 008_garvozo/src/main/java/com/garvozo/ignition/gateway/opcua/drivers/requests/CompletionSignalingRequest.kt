/*
 * Wraps a Request so that a coroutine suspended on the given continuation resumes once the wrapped
 * request finishes: with Unit on success, or with the thrown error on failure.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/**
 * Simple [Request] decorator that signals whether the decorated request has completed.
 */
class CompletionSignalingRequest(
    private val request: Request,
    private val continuation: CancellableContinuation<Unit>
) : Request {

    override val priority: Request.Priority = request.priority

    override suspend fun execute(context: Request.ExecutionContext) {
        try {
            request.execute(context)
            // Reached only when execute returned normally, so a failure never also resumes with
            // Unit.
            continuation.resume(Unit)
        } catch (t: Throwable) {
            continuation.resumeWithException(t)
        }
    }
}
