/*
 * Invoking it formats the message, placing arg at the first {} of format: "c={}" with 1 gives
 * "c=1".
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.helpers.MessageFormatter

internal class WarnMessageWithArgument(
  private val format: String?,
  private val arg: Any?,
) : () -> Any? {
  override fun invoke(): Any? {
    return MessageFormatter.format(format, arg).message
  }
}
