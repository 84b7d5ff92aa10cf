/*
 * Each invoke returns the stored message, typed as String? rather than Any?.
 */
package com.garvozo.ignition.gateway.opcua.util

internal class MarkedInfoMessageWithThrowable(private val msg: String?) : () -> String? {
    override fun invoke(): String? = msg
}
