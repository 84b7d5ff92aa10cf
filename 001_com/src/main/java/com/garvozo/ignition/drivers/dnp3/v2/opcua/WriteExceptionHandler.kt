package com.garvozo.ignition.drivers.dnp3.v2.opcua

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine exception handler for writes that logs any exception left uncaught during the operation.
 */
internal class WriteExceptionHandler(
    private val space: EventAddressSpace,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
    /**
     * Only logs at warn level; the exception is not rethrown, so an uncaught failure surfaces
     * nowhere but the log.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        space.logger.warn("Uncaught exception during write", exception)
    }
}
