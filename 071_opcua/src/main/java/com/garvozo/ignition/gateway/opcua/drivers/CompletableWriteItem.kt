/*
 * Exposes a write's outcome as a future: the status passed to setStatus completes resultFuture,
 * which callers can wait on or chain.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import java.util.concurrent.CompletableFuture
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

abstract class CompletableWriteItem<T>(
    override val writeValue: WriteValue
) : DeviceWriteItem<T> {
    val resultFuture: CompletableFuture<StatusCode> = CompletableFuture()

    override fun setStatus(status: StatusCode) {
        // A CompletableFuture completes once, so any later status is ignored.
        resultFuture.complete(status)
    }
}
