/*
 * Formats only on invoke, putting arg1 then arg2 into the first two {} placeholders of format.
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.helpers.MessageFormatter

internal class ErrorMessageWithTwoArguments(
    private val format: String?,
    private val arg1: Any?,
    private val arg2: Any?
) : () -> Any? {
    override fun invoke() = MessageFormatter.format(format, arg1, arg2).message
}
