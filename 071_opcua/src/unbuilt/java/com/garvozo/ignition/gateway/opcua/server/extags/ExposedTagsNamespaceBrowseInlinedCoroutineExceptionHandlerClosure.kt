/*
 * Coroutine exception handler for a browse: an uncaught throwable is logged and then reported as
 * the browse's failure, so the browse context is completed even when the coroutine dies.
 */
package com.garvozo.ignition.gateway.opcua.server.extags

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import org.eclipse.milo.opcua.sdk.server.api.services.ViewServices
import org.eclipse.milo.opcua.stack.core.UaException

class ExposedTagsNamespaceBrowseInlinedCoroutineExceptionHandlerClosure(
    private val namespace: ExposedTagsNamespace,
    private val browseContext: ViewServices.BrowseContext
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        namespace.logger.error("uncaught Throwable during browse", exception)
        // An existing UaException from extract is reused; otherwise the throwable is wrapped in a
        // new one.
        browseContext.failure(UaException.extract(exception).orElse(UaException(exception)))
    }
}
