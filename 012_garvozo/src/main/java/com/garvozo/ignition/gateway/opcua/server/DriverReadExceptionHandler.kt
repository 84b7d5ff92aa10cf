/*
 * Coroutine exception handler for driver reads: any uncaught throwable that reaches it is logged
 * as an error through the address space's logger and is not rethrown.
 */
package com.garvozo.ignition.gateway.opcua.server

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class DriverReadExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val space: LegacyDriverAdapter<*>.DriverAddressSpace,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        space.logger.error("uncaught Throwable during read", exception)
    }
}
