/*
 * Formatting happens at invoke time: arg1 goes into the first {} of format and arg2 into the
 * second, giving "a,b" from "{},{}".
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.helpers.MessageFormatter

internal class TraceMessageWithTwoArguments(
  private val format: String?,
  private val arg1: Any?,
  private val arg2: Any?,
) : () -> Any? {
  override fun invoke(): Any? {
    return MessageFormatter.format(format, arg1, arg2).message
  }
}
