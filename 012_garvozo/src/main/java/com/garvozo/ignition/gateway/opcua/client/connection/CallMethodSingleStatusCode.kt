/*
 * Singleton function that takes a UaExceptionStatus and yields the StatusCode it carries.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import org.eclipse.milo.opcua.stack.core.UaExceptionStatus
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

internal object CallMethodSingleStatusCode : (UaExceptionStatus) -> StatusCode {

    override fun invoke(it: UaExceptionStatus): StatusCode {
        // The status passes through untouched, so any good or bad code is kept.
        return it.statusCode
    }
}
