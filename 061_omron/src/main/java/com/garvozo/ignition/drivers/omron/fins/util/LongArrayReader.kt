/*
 * Exposes ByteOps.readLongArray as a function value that takes bytes, an offset and an element
 * count.
 */
package com.garvozo.ignition.drivers.omron.fins.util

import com.garvozo.ignition.gateway.opcua.util.bytes.ByteOps

internal class LongArrayReader(val byteOps: ByteOps<ByteArray>) : (ByteArray, Int, Int) -> Array<Long> {
  override fun invoke(bytes: ByteArray, offset: Int, count: Int): Array<Long> {
    return byteOps.readLongArray(bytes, offset, count)
  }
}
