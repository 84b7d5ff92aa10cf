/*
 * Singleton mapping from a UaExceptionStatus to its embedded StatusCode.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import org.eclipse.milo.opcua.stack.core.UaExceptionStatus
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

internal object DataReceivedStatusCode :
    (UaExceptionStatus) -> StatusCode {

    override fun invoke(it: UaExceptionStatus): StatusCode {
        // Returns the carried code directly, with nothing derived or replaced.
        return it.statusCode
    }
}
