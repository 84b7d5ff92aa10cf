/*
 * The message is built only when called, with arg filling the first {} of format: "t={}" with 9
 * gives "t=9".
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.helpers.MessageFormatter

internal class MarkedTraceMessageWithArgument(
  private val format: String?,
  private val arg: Any?,
) : () -> Any? {
  override fun invoke(): Any? {
    return MessageFormatter.format(format, arg).message
  }
}
