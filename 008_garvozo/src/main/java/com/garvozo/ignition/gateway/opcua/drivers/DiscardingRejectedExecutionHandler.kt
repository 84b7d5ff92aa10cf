package com.garvozo.ignition.gateway.opcua.drivers

/**
 * Default rejected-execution handler; rejected requests are silently discarded.
 */
internal object DiscardingRejectedExecutionHandler : (Request, Exception) -> Unit {
    /**
     * Both arguments are ignored, so a request rejected here is dropped with no log and no
     * callback to its caller.
     */
    override fun invoke(request: Request, exception: Exception) {
    }
}
