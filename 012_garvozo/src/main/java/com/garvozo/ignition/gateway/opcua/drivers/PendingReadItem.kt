package com.garvozo.ignition.gateway.opcua.drivers

import java.util.concurrent.atomic.AtomicReference
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

/**
 * A [DeviceReadItem] that handles containing a value which is updated at its
 * own pace, and is read from at some other pace.
 */
abstract class PendingReadItem<A, V : Any>(override val readValueId: ReadValueId) : DeviceReadItem<A, V> {

    /**
     * Starts as a Bad_InternalError failure, so a read before any update reports failure rather
     * than null.
     */
    val result: AtomicReference<ReadResult<V>> = AtomicReference(ReadResult.Failure(StatusCode(StatusCodes.Bad_InternalError)))

    /**
     * Each update overwrites the previous result; readers see only the latest value or error,
     * never a history.
     */
    override fun setValue(value: V) {
        result.set(ReadResult.Success(value))
    }
    override fun setError(error: StatusCode) {
        result.set(ReadResult.Failure(error))
    }

    val isSuccess: Boolean get() = result.get() is ReadResult.Success
    val isFailure: Boolean get() = result.get() is ReadResult.Failure

    sealed class ReadResult<out V> {
        data class Success<V>(val value: V) : ReadResult<V>()
        data class Failure(val error: StatusCode) : ReadResult<Nothing>()
    }
}
