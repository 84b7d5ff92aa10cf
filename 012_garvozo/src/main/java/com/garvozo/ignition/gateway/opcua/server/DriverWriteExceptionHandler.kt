/*
 * Coroutine exception handler that logs any Throwable left uncaught during a write, using the
 * address space's logger.
 */
package com.garvozo.ignition.gateway.opcua.server

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The key parameter can only be CoroutineExceptionHandler.Key, the key under which coroutines look
 * up their exception handler.
 */
class DriverWriteExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    val space: LegacyDriverAdapter<*>.DriverAddressSpace
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        with(space) {
            logger.error("uncaught Throwable during write", exception)
        }
    }
}
