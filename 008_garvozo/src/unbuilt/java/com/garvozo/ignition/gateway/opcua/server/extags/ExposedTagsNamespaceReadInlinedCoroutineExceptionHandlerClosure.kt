/*
 * Handles an uncaught coroutine exception during a read by logging it and still completing the
 * read context successfully, with a Bad_InternalError value for every requested item.
 */
package com.garvozo.ignition.gateway.opcua.server.extags

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

class ExposedTagsNamespaceReadInlinedCoroutineExceptionHandlerClosure (
    key: CoroutineExceptionHandler.Key,
    private val namespace: ExposedTagsNamespace,
    private val readContext: AttributeServices.ReadContext,
    private val readValueIds: List<ReadValueId>
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(key) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        namespace.logger.error("uncaught Throwable during read", exception)
        val errorValue = DataValue(StatusCodes.Bad_InternalError)
        // The result list matches the request length item for item; for example three ReadValueIds
        // yield three entries, all the same Bad_InternalError DataValue instance.
        readContext.success(List(readValueIds.size) { errorValue })
    }

}
