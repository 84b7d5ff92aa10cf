/*
 * Callable that returns read-failure text built from the exception's message.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

internal class ReadFailedMessage(private val e: Exception) : () -> Any? {
    override fun invoke(): Any? = "Read failed: ${e.message}"
}
