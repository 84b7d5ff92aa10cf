/*
 * Logs any uncaught Throwable from a write coroutine. It then completes the write context with one
 * error status per requested write, so the reply still has one entry for each WriteValue.
 */
package com.garvozo.ignition.gateway.opcua.server.extags

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

/**
 * CoroutineExceptionHandler for handling write exceptions; every write is answered with Bad_InternalError.
 */
class ExposedTagsNamespaceWriteInlinedCoroutineExceptionHandlerClosure(
    key: CoroutineExceptionHandler.Key,
    private val namespace: ExposedTagsNamespace,
    private val writeContext: AttributeServices.WriteContext,
    private val writeValues: List<WriteValue>
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        namespace.logger.error("uncaught Throwable during write", exception)
        val errorStatus = StatusCode(StatusCodes.Bad_InternalError)
        // The list is sized to writeValues, so every request index gets a result. The single
        // errorStatus instance is shared across all entries.
        writeContext.success(MutableList(writeValues.size) { errorStatus })
    }
}
