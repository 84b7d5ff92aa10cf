/*
 * Completes a read request with Bad_InternalError for every item when an uncaught exception
 * reaches the coroutine it is installed in. Being a coroutine context element under the given key,
 * it only acts when added to that coroutine's context. It logs through the address space's logger
 * before answering.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import kotlinx.coroutines.CoroutineExceptionHandler
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

// This will cause a Bad_InternalError status code in the client
class DynamicAddressSpaceReadExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val space: DynamicAddressSpace,
    private val readContext: AttributeServices.ReadContext,
    private val readValueIds: List<ReadValueId>,
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        space.logger.warn("Uncaught exception during read", exception)

        val errorValue = DataValue(StatusCode(StatusCodes.Bad_InternalError))
        // One entry per requested item, e.g. three ReadValueIds give three entries, all sharing
        // the same DataValue instance.
        val errorValues = List(readValueIds.size) { errorValue }
        readContext.success(errorValues)
    }
}
