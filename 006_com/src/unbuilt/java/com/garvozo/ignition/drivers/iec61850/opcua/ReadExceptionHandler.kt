/*
 * Handles an uncaught exception in a read coroutine. It logs the exception at error level, then
 * completes the read context with Bad_InternalError for every requested item. This way the read
 * still gets a reply of the expected length instead of none.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

class ReadExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val space: ModelAddressSpace,
    private val readContext: AttributeServices.ReadContext,
    private val readValueIds: List<ReadValueId>
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable
    ) {
        space.logger.error("Uncaught exception during read", exception)

        val errorValue = DataValue(StatusCodes.Bad_InternalError)
        // Holds one entry per ReadValueId, so the reply matches the request's size, and every
        // entry is the same DataValue instance.
        val dataValues = List(readValueIds.size) {
            errorValue
        }
        readContext.success(dataValues)
    }
}
