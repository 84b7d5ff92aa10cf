/*
 * Returns the stored message, possibly null, unchanged each time it is invoked.
 */
package com.garvozo.ignition.gateway.opcua.util

internal class ErrorMessage(
    private val msg: String?
) : () -> Any? {
    override fun invoke() = msg
}
