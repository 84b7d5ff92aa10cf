/*
 * On invoke, arg replaces the first {} in format: "id={}" with 7 yields "id=7".
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.helpers.MessageFormatter

internal class MarkedErrorMessageWithArgument(
    private val format: String?,
    private val arg: Any?
) : () -> Any? {
    override fun invoke() = MessageFormatter.format(format, arg).message
}
