/*
 * Lets a UaException be passed where a function to Throwable is needed, returning the same
 * instance unchanged.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import org.eclipse.milo.opcua.stack.core.UaException

internal object UaExceptionAsThrowable : (UaException) -> Throwable {

    override fun invoke(error: UaException): Throwable = error
}
