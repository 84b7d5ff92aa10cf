/*
 * Logs any exception that escapes a write coroutine as a warning on the address space's logger,
 * with the exception attached, once installed in a coroutine context under the given key.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class DynamicAddressSpaceWriteExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val space: DynamicAddressSpace,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The context argument is ignored. Kotlin coroutines reach this only for otherwise
        // unhandled failures, not for those kept in a Deferred.
        space.logger.warn("Uncaught exception during write", exception)
    }
}
