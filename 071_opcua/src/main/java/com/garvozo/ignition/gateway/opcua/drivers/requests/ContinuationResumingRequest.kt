package com.garvozo.ignition.gateway.opcua.drivers.requests

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/**
 * Queues [request] at its own priority and resumes the suspended caller of
 * RequestExecutor.execute once it has run, with its failure if it threw.
 */
internal class ContinuationResumingRequest(
    private val request: Request,
    private val continuation: CancellableContinuation<Unit>,
) : Request {

    /**
     * Delegating keeps the wrapped request's place in the priority queue unchanged.
     */
    override val priority: Request.Priority
        get() = request.priority

    /**
     * Either outcome resumes the caller, so a failure is rethrown to the waiting caller and not to
     * the executor loop.
     */
    override suspend fun execute(context: Request.ExecutionContext) {
        try {
            request.execute(context)
            continuation.resume(Unit)
        } catch (ex: Throwable) {
            continuation.resumeWithException(ex)
        }
    }
}
