/*
 * Lets AbstractByteOps work on a java.nio.ByteBuffer by allocating heap buffers and by reading or
 * writing one byte at an absolute index. The OrderedOps passed in decides how the bytes of wider
 * values are arranged. The companion caches one instance for each pairing of byte order and word
 * swap. Its overloads without a byte order or without a swap flag use big endian and no swap.
 */
package com.garvozo.ignition.gateway.opcua.util.bytes

import java.nio.ByteBuffer
import java.nio.ByteOrder

class ByteBufferByteOps(orderedOps: OrderedOps = BigEndianOps) : AbstractByteOps<ByteBuffer>(orderedOps) {

    override fun create(size: Int): ByteBuffer {
        // The buffer's own order setting has no effect here, because every access is a single byte
        // at an absolute index.
        return ByteBuffer.allocate(size)
    }

    /**
     * The absolute get leaves position unchanged, and the mask turns a stored -1 into 255.
     */
    override fun get(bytes: ByteBuffer, index: Int): Int = bytes.get(index).toInt() and 0xff

    override fun set(bytes: ByteBuffer, index: Int, i: Int) {
        // toByte keeps the low eight bits, so 0x1FF is written as 0xFF; the absolute put leaves
        // position unchanged.
        bytes.put(index, i.toByte())
    }

    companion object {
        fun get(): ByteOps<ByteBuffer> {
            return get(ByteOrder.BIG_ENDIAN, false)
        }

        fun get(byteOrder: ByteOrder): ByteOps<ByteBuffer> {
            return get(byteOrder, false)
        }

        fun get(wordSwap: Boolean): ByteOps<ByteBuffer> {
            return get(ByteOrder.BIG_ENDIAN, wordSwap)
        }

        /**
         * The else branch is required because ByteOrder is not an enum.
         */
        fun get(byteOrder: ByteOrder, wordSwap: Boolean): ByteOps<ByteBuffer> {
            return when (byteOrder) {
                ByteOrder.BIG_ENDIAN -> if (wordSwap) BIG_ENDIAN_SWAPPED_OPS else BIG_ENDIAN_OPS
                ByteOrder.LITTLE_ENDIAN -> if (wordSwap) LITTLE_ENDIAN_SWAPPED_OPS else LITTLE_ENDIAN_OPS
                else -> throw IllegalArgumentException("byteOrder: $byteOrder")
            }
        }

        private val BIG_ENDIAN_OPS = ByteBufferByteOps(BigEndianOps)
        private val BIG_ENDIAN_SWAPPED_OPS = ByteBufferByteOps(BigEndianWordSwappedOps)
        private val LITTLE_ENDIAN_OPS = ByteBufferByteOps(LittleEndianOps)
        private val LITTLE_ENDIAN_SWAPPED_OPS = ByteBufferByteOps(LittleEndianWordSwappedOps)
    }
}
