/*
 * Calling it yields the stored message exactly as given.
 */
package com.garvozo.ignition.gateway.opcua.util

internal class MarkedWarnMessageWithThrowable(
  private val msg: String?,
) : () -> Any? {
  override fun invoke(): Any? {
    return msg
  }
}
