/*
 * A coroutine exception handler, placed in a coroutine context under the CoroutineExceptionHandler
 * key, that logs each uncaught exception from a read as an error through the space's logger.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ReadExceptionHandler(
    private val space: ModelAddressSpace,
) : CoroutineExceptionHandler,
    AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        space.logger.error("Uncaught exception during read", exception)
    }
}
