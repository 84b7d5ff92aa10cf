/*
 * Does the same for java.nio ByteBuffer. allocate creates a zero-filled heap buffer, and reads and
 * writes use absolute indices, so the buffer's position and its own order setting are not used,
 * and the layout comes only from the OrderedOps. The companion caches four shared instances, and
 * get chooses one by byte order and word swap, defaulting to big-endian without swap.
 */
package com.garvozo.ignition.gateway.opcua.util.bytes

import java.nio.ByteBuffer
import java.nio.ByteOrder

class ByteBufferByteOps(orderedOps: OrderedOps = BigEndianOps) : AbstractByteOps<ByteBuffer>(orderedOps) {

    override fun create(size: Int): ByteBuffer = ByteBuffer.allocate(size)

    /**
     * The unsigned conversion returns 0..255, the byte form that the OrderedOps lambdas expect.
     */
    override fun get(bytes: ByteBuffer, index: Int): Int = bytes[index].toUByte().toInt()

    override fun set(bytes: ByteBuffer, index: Int, i: Int): Unit {
        // toByte keeps only the low eight bits, so 255 and -1 store the same byte.
        bytes.put(index, i.toByte())
    }

    companion object {
        private val BIG_ENDIAN_OPS = ByteBufferByteOps(BigEndianOps)
        private val BIG_ENDIAN_SWAPPED_OPS = ByteBufferByteOps(BigEndianWordSwappedOps)
        private val LITTLE_ENDIAN_OPS = ByteBufferByteOps(LittleEndianOps)
        private val LITTLE_ENDIAN_SWAPPED_OPS = ByteBufferByteOps(LittleEndianWordSwappedOps)

        fun get(): ByteOps<ByteBuffer> = get(ByteOrder.BIG_ENDIAN, false)

        operator fun get(byteOrder: ByteOrder): ByteOps<ByteBuffer> = get(byteOrder, false)

        operator fun get(wordSwap: Boolean): ByteOps<ByteBuffer> =
            get(ByteOrder.BIG_ENDIAN, wordSwap)

        operator fun get(
            byteOrder: ByteOrder = ByteOrder.BIG_ENDIAN,
            wordSwap: Boolean = false
        ): ByteOps<ByteBuffer> {
            return when (byteOrder) {
                ByteOrder.BIG_ENDIAN -> if (wordSwap) BIG_ENDIAN_SWAPPED_OPS else BIG_ENDIAN_OPS
                ByteOrder.LITTLE_ENDIAN -> if (wordSwap) LITTLE_ENDIAN_SWAPPED_OPS else LITTLE_ENDIAN_OPS
                else -> throw IllegalArgumentException("byteOrder: $byteOrder")
            }
        }
    }
}
