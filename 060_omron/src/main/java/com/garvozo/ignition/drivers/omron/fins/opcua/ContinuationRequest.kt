package com.garvozo.ignition.drivers.omron.fins.opcua

import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Wraps [request] and resumes [continuation] once it has executed, or with the failure if it threw.
 */
class ContinuationRequest(
    private val request: Request,
    private val continuation: Continuation<Unit>,
) : Request {
    /**
     * Copied from the wrapped request so the queue orders this wrapper the same as the original
     * would be ordered.
     */
    override val priority: Request.Priority = request.priority

    override suspend fun execute(context: Request.ExecutionContext) {
        try {
            request.execute(context)
            // Resume sits inside the try, so an exception thrown while resuming also reaches
            // resumeWithException, and the continuation may then be resumed twice.
            continuation.resume(Unit)
        } catch (t: Throwable) {
            continuation.resumeWithException(t)
        }
    }
}
