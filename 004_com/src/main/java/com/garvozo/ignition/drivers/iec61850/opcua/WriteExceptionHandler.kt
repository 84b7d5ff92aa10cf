/*
 * Coroutine context element that, when installed as the handler for write coroutines, logs each
 * uncaught exception as a warning through the address space logger.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class WriteExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val space: ModelAddressSpace,
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        space.logger.warn("Uncaught exception during write", exception)
    }
}
