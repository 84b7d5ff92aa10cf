/*
 * Turns the setValue and setError callbacks into one CompletableFuture holding a Success value or
 * a Failure status, so callers can wait on or chain the read outcome.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import java.util.concurrent.CompletableFuture
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

abstract class CompletableReadItem<A, V>(
    override val readValueId: ReadValueId
) : DeviceReadItem<A, V> {

    val resultFuture: CompletableFuture<ReadResult<V>> = CompletableFuture()

    override fun setValue(value: V) {
        // Only the first completion counts; a value or error reported later leaves the future
        // unchanged.
        resultFuture.complete(ReadResult.Success(value))
    }

    override fun setError(error: StatusCode) {
        resultFuture.complete(ReadResult.Failure(error))
    }

    sealed class ReadResult<out V> {
        data class Success<V>(val value: V) : ReadResult<V>()
        data class Failure(val error: StatusCode) : ReadResult<Nothing>()
    }
}
