/*
 * Exposes ByteOps.readBcd32Array as a function value that takes bytes, an offset and an element
 * count.
 */
package com.garvozo.ignition.drivers.omron.fins.util

import com.garvozo.ignition.gateway.opcua.util.bytes.ByteOps

internal class Bcd32ArrayReader(val byteOps: ByteOps<ByteArray>) : (ByteArray, Int, Int) -> Array<Int> {
    override fun invoke(bytes: ByteArray, offset: Int, count: Int): Array<Int> {
        return byteOps.readBcd32Array(bytes, offset, count)
    }
}
