/*
 * Coroutine exception handler for a read: an uncaught throwable is logged, and the read still
 * completes successfully with an error value for every requested node.
 */
package com.garvozo.ignition.gateway.opcua.server.extags

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

class ExposedTagsNamespaceReadInlinedCoroutineExceptionHandlerClosure(
    private val namespace: ExposedTagsNamespace,
    private val readContext: AttributeServices.ReadContext,
    private val readValueIds: List<ReadValueId>
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        namespace.logger.error("uncaught Throwable during read", exception)

        val errorValue = DataValue(StatusCodes.Bad_InternalError)

        // The result list must have one entry per ReadValueId, so five requested ids give five
        // Bad_InternalError values, all the same DataValue instance.
        readContext.success(MutableList(readValueIds.size) { errorValue })
    }
}
