/*
 * Each invoke formats again, putting the arguments into the {} placeholders of format in array
 * order.
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.helpers.MessageFormatter

internal class MarkedInfoMessageWithArguments(
  private val format: String?,
  private val arguments: Array<out Any?>,
) : () -> Any? {
  override fun invoke(): Any? {
    return MessageFormatter.arrayFormat(format, arguments).message
  }
}
