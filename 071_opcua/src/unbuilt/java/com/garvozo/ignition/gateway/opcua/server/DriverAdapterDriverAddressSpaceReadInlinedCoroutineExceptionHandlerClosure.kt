/*
 * Handles any Throwable that escapes the coroutine serving a read: it logs the error and still
 * completes the read, so the client gets an answer.
 */
package com.garvozo.ignition.gateway.opcua.server

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

class DriverAdapterDriverAddressSpaceReadInlinedCoroutineExceptionHandlerClosure(
  private val space: DriverAdapter.DriverAddressSpace,
  private val readContext: AttributeServices.ReadContext,
  private val readValueIds: List<ReadValueId>,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

  override fun handleException(context: CoroutineContext, exception: Throwable) {
    space.logger.error("uncaught Throwable during read", exception)

    // One DataValue built from a fixed status code fills every slot, so the result list matches
    // readValueIds in length; three requested values yield three copies.
    val errorValue = DataValue(0x80020000)
    readContext.success(List(readValueIds.size) { errorValue })
  }
}
