/*
 * Formatting waits until invoke, which puts arguments into the {} placeholders of format in order.
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.helpers.MessageFormatter

internal class MarkedDebugMessageWithArguments(
    private val format: String?,
    private val arguments: Array<out Any?>
) : () -> Any? {
    override fun invoke() = MessageFormatter.arrayFormat(format, arguments).message
}
