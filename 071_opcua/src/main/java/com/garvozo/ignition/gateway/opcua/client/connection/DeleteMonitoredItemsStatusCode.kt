/*
 * Reduces a UaException to its StatusCode, returning the exception's own code unchanged.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

/**
 * As an object implementing the function type, callers invoke it directly like a lambda.
 */
internal object DeleteMonitoredItemsStatusCode : (UaException) -> StatusCode {
    override fun invoke(exception: UaException): StatusCode = exception.statusCode
}
