package com.garvozo.ignition.drivers.iec61850.opcua

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

/**
 * Handles an uncaught exception in a write coroutine. It logs a warning and completes the write
 * context with Bad_InternalError for each WriteValue. The client therefore gets one status per
 * write, unlike the error-level log used for reads.
 */
class WriteExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val space: ModelAddressSpace,
    private val writeContext: AttributeServices.WriteContext,
    private val writeValues: List<WriteValue>
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable
    ) {
        space.logger.warn("Uncaught exception during write", exception)

        val errorValue = StatusCode(StatusCodes.Bad_InternalError)
        // Holds one status per WriteValue, all the same StatusCode instance, so the reply's length
        // equals the request's.
        val statusCodes = List(writeValues.size) {
            errorValue
        }
        writeContext.success(statusCodes)
    }
}
