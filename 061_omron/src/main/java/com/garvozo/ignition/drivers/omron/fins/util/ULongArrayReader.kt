/*
 * Exposes the readULongArray extension on ByteOps as a function value that takes bytes, an offset
 * and a count. ULong here is Milo's unsigned type from the import, not Kotlin's built-in ULong.
 */
package com.garvozo.ignition.drivers.omron.fins.util

import com.garvozo.ignition.gateway.opcua.util.bytes.ByteOps
import com.garvozo.ignition.gateway.opcua.util.bytes.ext.opcua.readULongArray

import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong

internal class ULongArrayReader(val byteOps: ByteOps<ByteArray>) : (ByteArray, Int, Int) -> Array<ULong> {
    override fun invoke(bytes: ByteArray, offset: Int, count: Int): Array<ULong> {
        return byteOps.readULongArray(bytes, offset, count)
    }
}
