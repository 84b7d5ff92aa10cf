/*
 * Wraps a device read in a one-shot future: the first setValue or setError call completes
 * resultFuture with a Success or Failure, and any later call leaves that first result in place.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import java.util.concurrent.CompletableFuture
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

abstract class CompletableReadItem<A, V : Any>(override val readValueId: ReadValueId) : DeviceReadItem<A, V> {

    val resultFuture: CompletableFuture<ReadResult<V>> = CompletableFuture()

    override fun setValue(value: V) {
        resultFuture.complete(ReadResult.Success(value))
    }

    override fun setError(error: StatusCode) {
        resultFuture.complete(ReadResult.Failure(error))
    }

    /**
     * Both checks stay false until the future completes, and get() cannot block here because
     * isDone is tested first.
     */
    val isSuccess: Boolean get() = resultFuture.isDone && (resultFuture.get() is ReadResult.Success)

    val isFailure: Boolean get() = resultFuture.isDone && (resultFuture.get() is ReadResult.Failure)

    sealed class ReadResult<out V> {
        data class Success<V>(val value: V) : ReadResult<V>()

        data class Failure(val error: StatusCode) : ReadResult<Nothing>()
    }
}
