/*
 * Returns the stored message unchanged each time it is invoked.
 */
package com.garvozo.ignition.gateway.opcua.util

internal class TraceMessage(
  private val msg: String?,
) : () -> Any? {
  override fun invoke(): Any? {
    return msg
  }
}
