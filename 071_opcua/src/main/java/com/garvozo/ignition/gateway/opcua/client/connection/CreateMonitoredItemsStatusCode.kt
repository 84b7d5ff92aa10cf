/*
 * Turns a Milo UaException into the StatusCode it carries.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

/**
 * A singleton function object, so it can be passed wherever a (UaException) -> StatusCode is
 * expected.
 */
internal object CreateMonitoredItemsStatusCode : (UaException) -> StatusCode {
    override fun invoke(exception: UaException): StatusCode = exception.statusCode
}
