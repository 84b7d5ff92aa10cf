/*
 * Supplies a java.util.function.Function that returns its UaException unchanged, typed as
 * Throwable.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import org.eclipse.milo.opcua.stack.core.UaException
import java.util.function.Function

internal object UaExceptionAsThrowable : Function<UaException, Throwable> {
    override fun apply(it: UaException) = it
}
