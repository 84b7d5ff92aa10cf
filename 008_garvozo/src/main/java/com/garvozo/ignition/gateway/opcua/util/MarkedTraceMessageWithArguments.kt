/*
 * The message is built only when called, with the {} placeholders of format filled from arguments
 * in their order.
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.helpers.MessageFormatter

internal class MarkedTraceMessageWithArguments(
  private val format: String?,
  private val arguments: Array<out Any?>,
) : () -> Any? {
  override fun invoke(): Any? {
    return MessageFormatter.arrayFormat(format, arguments).message
  }
}
