/*
 * Exposes ByteOps.readFloatArray as a function value that takes bytes, an offset and an element
 * count, and returns boxed floats.
 */
package com.garvozo.ignition.drivers.omron.fins.util

import com.garvozo.ignition.gateway.opcua.util.bytes.ByteOps

internal class FloatArrayReader(val byteOps: ByteOps<ByteArray>) : (ByteArray, Int, Int) -> Array<Float> {
  override fun invoke(bytes: ByteArray, offset: Int, count: Int): Array<Float> {
    return byteOps.readFloatArray(bytes, offset, count)
  }
}
