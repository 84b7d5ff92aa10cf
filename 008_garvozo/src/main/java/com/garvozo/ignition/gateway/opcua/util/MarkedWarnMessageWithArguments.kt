/*
 * When called, the elements of arguments fill the {} placeholders of format, taken one after
 * another.
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.helpers.MessageFormatter

internal class MarkedWarnMessageWithArguments(
  private val format: String?,
  private val arguments: Array<out Any?>,
) : () -> Any? {
  override fun invoke(): Any? {
    return MessageFormatter.arrayFormat(format, arguments).message
  }
}
