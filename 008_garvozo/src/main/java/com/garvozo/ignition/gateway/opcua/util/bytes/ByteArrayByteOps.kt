/*
 * Lets AbstractByteOps work on a plain ByteArray by supplying how to allocate an array and how to
 * read or write one byte at an index. The OrderedOps given to the constructor decides which index
 * holds which part of a wider value. The companion hands out four shared instances, one for each
 * pairing of byte order and word swap, and its shorter get overloads default to big endian without
 * a word swap.
 */
package com.garvozo.ignition.gateway.opcua.util.bytes

import java.nio.ByteOrder

class ByteArrayByteOps(ops: OrderedOps = BigEndianOps) : AbstractByteOps<ByteArray>(ops) {

    override fun create(size: Int): ByteArray = ByteArray(size)

    /**
     * Masking undoes sign extension, so the result is always 0..255; a stored byte of -1 (0xFF)
     * reads back as 255.
     */
    override fun get(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 0xff

    override fun set(bytes: ByteArray, index: Int, i: Int) {
        // Only the low eight bits of i are kept, so 0x1FF is stored as 0xFF.
        bytes[index] = (i and 0xff).toByte()
    }

    companion object {
        fun get(): ByteOps<ByteArray> {
            return get(ByteOrder.BIG_ENDIAN, false)
        }

        fun get(byteOrder: ByteOrder): ByteOps<ByteArray> {
            return get(byteOrder, false)
        }

        fun get(wordSwap: Boolean): ByteOps<ByteArray> {
            return get(ByteOrder.BIG_ENDIAN, wordSwap)
        }

        /**
         * ByteOrder is a class, not an enum, so the when needs an else branch even though it names
         * both constants.
         */
        fun get(byteOrder: ByteOrder, wordSwap: Boolean): ByteOps<ByteArray> {
            return when (byteOrder) {
                ByteOrder.BIG_ENDIAN -> if (wordSwap) BIG_ENDIAN_SWAPPED_OPS else BIG_ENDIAN_OPS
                ByteOrder.LITTLE_ENDIAN -> if (wordSwap) LITTLE_ENDIAN_SWAPPED_OPS else LITTLE_ENDIAN_OPS
                else -> throw IllegalArgumentException("byteOrder: $byteOrder")
            }
        }

        private val BIG_ENDIAN_OPS = ByteArrayByteOps(BigEndianOps)
        private val BIG_ENDIAN_SWAPPED_OPS = ByteArrayByteOps(BigEndianWordSwappedOps)
        private val LITTLE_ENDIAN_OPS = ByteArrayByteOps(LittleEndianOps)
        private val LITTLE_ENDIAN_SWAPPED_OPS = ByteArrayByteOps(LittleEndianWordSwappedOps)
    }
}
