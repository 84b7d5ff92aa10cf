/*
 * Function value returning the same pair instance on every call.
 */
package com.garvozo.ignition.gateway.opcua.util

internal class FixedPairSupplier(
  private val pair: Pair<String, String>
) : () -> Pair<String, String> {
  override fun invoke(): Pair<String, String> {
    return pair
  }
}
