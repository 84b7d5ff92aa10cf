/*
 * Acts as the coroutine exception handler for one write: it is registered under the
 * CoroutineExceptionHandler key, logs any uncaught exception and answers the write context with
 * Bad_InternalError.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class WriteExceptionHandler(
    private val space: EventAddressSpace,
    private val writeContext: AttributeServices.WriteContext,
    private val writeValues: List<*>,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        space.logger.warn("Uncaught exception during write", exception)

        val error = StatusCode(StatusCodes.Bad_InternalError)
        // One status per requested value keeps the result list as long as writeValues; for
        // example, three values get three errors.
        writeContext.success(
            List(writeValues.size) { error }
        )
    }
}
