package com.garvozo.ignition.gateway.opcua.drivers.requests

import java.util.function.BiConsumer

/**
 * Adapts a Java [BiConsumer] rejection handler to a Kotlin function.
 */
internal class BiConsumerRejectionHandler(private val rejectedExecutionHandler: BiConsumer<Request, Exception>) :
    (Request, Exception) -> Unit {
    /**
     * Each rejection is forwarded unchanged, so the Java handler sees the same request and
     * exception objects.
     */
    override fun invoke(r: Request, e: Exception) {
        // Anything the Java handler throws propagates straight to the caller of this adapter;
        // nothing is caught here.
        rejectedExecutionHandler.accept(r, e)
    }
}
