/*
 * Execution context that keeps the executor and run time, copying the queue time from the request.
 */
package com.garvozo.ignition.gateway.opcua.drivers.requests

class QueuedRequestExecutionContext internal constructor(
    queuedRequest: RequestExecutor.QueuedRequest,
    override val requestExecutor: RequestExecutor,
    override val executedAtNanos: Long
) : Request.ExecutionContext {
    override val queuedAtNanos: Long = queuedRequest.queuedAtNanos
}
