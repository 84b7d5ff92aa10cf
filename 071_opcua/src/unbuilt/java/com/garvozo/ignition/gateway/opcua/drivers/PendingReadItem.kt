/*
 * Keeps a read's outcome in an AtomicReference, so each setValue or setError overwrites the last
 * and readers see the latest.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import java.util.concurrent.atomic.AtomicReference
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

abstract class PendingReadItem<A, V>(
    override val readValueId: ReadValueId
) : DeviceReadItem<A, V> {

    /**
     * Until something is set, an item reads as Failure with Bad_InternalError.
     */
    val result: AtomicReference<ReadResult<V>> = AtomicReference(
        ReadResult.Failure(StatusCode(StatusCodes.Bad_InternalError))
    )

    override fun setValue(value: V) {
        result.set(ReadResult.Success(value))
    }

    override fun setError(error: StatusCode) {
        result.set(ReadResult.Failure(error))
    }

    sealed class ReadResult<out V> {
        data class Success<V>(val value: V) : ReadResult<V>()
        data class Failure(val error: StatusCode) : ReadResult<Nothing>()
    }
}
