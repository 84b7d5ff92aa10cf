package com.garvozo.ignition.gateway.opcua.server.extags

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices.WriteContext
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

/**
* A [CoroutineExceptionHandler] for uncaught Throwables thrown within write coroutines.
*/
class ExposedTagsNamespaceWriteInlinedCoroutineExceptionHandlerClosure(
    private val namespace: ExposedTagsNamespace,
    private val writeContext: WriteContext,
    private val writeValues: List<WriteValue>
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    /**
     * Log the uncaught Throwable and report "internal error" to the client for every write value.
     */

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        namespace.logger.error("uncaught Throwable during write", exception)

        // One shared status is reused because every write value gets the same result.
        val errorStatus = StatusCode(StatusCodes.Bad_InternalError)
        // The success list must hold one status per write value, so a coroutine failure reports
        // Bad_InternalError for all writes, even those that had already finished.
        writeContext.success(List(writeValues.size) { errorStatus })
    }

}
