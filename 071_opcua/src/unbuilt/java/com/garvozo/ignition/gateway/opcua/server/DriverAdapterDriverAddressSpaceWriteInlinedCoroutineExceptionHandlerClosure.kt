/*
 * Handles any Throwable that escapes the coroutine serving a write: it logs the error and
 * completes the write context with one fixed bad status per requested write value, so the client
 * still gets a reply.
 */
package com.garvozo.ignition.gateway.opcua.server

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

class DriverAdapterDriverAddressSpaceWriteInlinedCoroutineExceptionHandlerClosure(
  private val space: DriverAdapter.DriverAddressSpace,
  private val writeContext: AttributeServices.WriteContext,
  private val writeValues: List<WriteValue>,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

  override fun handleException(context: CoroutineContext, exception: Throwable) {
    space.logger.error("uncaught Throwable during write", exception)

    // The same StatusCode instance is repeated writeValues.size times; an empty request yields an
    // empty list.
    val errorValue = StatusCode(0x80020000)
    writeContext.success(List(writeValues.size) { errorValue })
  }
}
