/*
 * Completes a write request with Bad_InternalError for every item when an uncaught exception
 * reaches the coroutine it is installed in. It logs the exception through the address space's
 * logger, then answers the write context.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import kotlinx.coroutines.CoroutineExceptionHandler
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

// This will cause a Bad_InternalError status code in the client
class DynamicAddressSpaceWriteExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val space: DynamicAddressSpace,
    private val writeContext: AttributeServices.WriteContext,
    private val writeValues: List<WriteValue>,
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        space.logger.warn("Uncaught exception during write", exception)

        val errorStatusCode = StatusCode(StatusCodes.Bad_InternalError)
        // One status per write value, so the reply has as many entries as the request; all entries
        // are the same StatusCode instance.
        val errorStatusCodes = List(writeValues.size) { errorStatusCode }
        writeContext.success(errorStatusCodes)
    }
}
