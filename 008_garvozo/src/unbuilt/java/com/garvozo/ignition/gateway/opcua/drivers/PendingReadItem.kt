/*
 * Base for device read items that records the outcome of a read as either a value or an error
 * status, held in an atomic reference so that another thread can set it.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import java.util.concurrent.atomic.AtomicReference

import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

abstract class PendingReadItem<T>(override val readValueId: ReadValueId) : DeviceReadItem<T> {
    /**
     * Starts as a Bad_InternalError failure, so an item that is never answered reads as failed
     * rather than as a null value.
     */
    val result = AtomicReference<ReadResult>(INITIAL_VALUE)

    override fun setValue(value: Any?) {
        result.set(ReadResult.Success(value))
    }

    override fun setError(error: StatusCode) {
        result.set(ReadResult.Failure(error))
    }

    /**
     * Sealed so a when over the result needs only these two cases.
     */
    sealed class ReadResult {
        data class Success(val value: Any?) : ReadResult()
        data class Failure(val error: StatusCode) : ReadResult()
    }

    companion object {
        private val INITIAL_VALUE = ReadResult.Failure(StatusCode(StatusCodes.Bad_InternalError))
    }
}
