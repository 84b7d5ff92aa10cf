/*
 * Handles an uncaught coroutine exception during a browse by logging it and failing the browse
 * context with a UaException, taken from the throwable by UaException.extract when one is found,
 * or else a new one wrapping the throwable.
 */
package com.garvozo.ignition.gateway.opcua.server.extags

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import org.eclipse.milo.opcua.sdk.server.api.services.ViewServices
import org.eclipse.milo.opcua.stack.core.UaException

class ExposedTagsNamespaceBrowseInlinedCoroutineExceptionHandlerClosure(
    key: CoroutineExceptionHandler.Key,
    private val namespace: ExposedTagsNamespace,
    private val browseContext: ViewServices.BrowseContext
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(key) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        namespace.logger.error("uncaught Throwable during browse", exception)
        browseContext.failure(UaException.extract(exception).orElse(UaException(exception)))
    }

}
