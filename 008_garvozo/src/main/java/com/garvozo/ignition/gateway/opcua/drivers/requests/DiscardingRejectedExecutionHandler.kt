package com.garvozo.ignition.gateway.opcua.drivers.requests

/**
 * Do nothing at all if a [Request] is rejected.
 */
internal object DiscardingRejectedExecutionHandler : (Request, Exception) -> Unit {
    /**
     * Used as the default handler, so a rejected request is dropped silently and the exception is
     * discarded.
     */
    override fun invoke(request: Request, exception: Exception) = Unit
}
