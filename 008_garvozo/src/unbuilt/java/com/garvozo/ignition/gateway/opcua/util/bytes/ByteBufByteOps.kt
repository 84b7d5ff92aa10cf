/*
 * Lets AbstractByteOps work on a Netty ByteBuf by allocating unpooled buffers and by reading and
 * writing single bytes at absolute indices. The OrderedOps chosen at construction places the bytes
 * of wider values. The companion keeps four shared instances that cover big and little endian,
 * each with and without a word swap. Its one- and zero-argument get overloads fall back to big
 * endian without a swap.
 */
package com.garvozo.ignition.gateway.opcua.util.bytes

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import java.nio.ByteOrder

class ByteBufByteOps(orderedOps: OrderedOps = BigEndianOps) : AbstractByteOps<ByteBuf>(orderedOps) {

    override fun create(size: Int): ByteBuf {
        // The buffer starts with capacity size and its reader and writer indices at 0. The
        // absolute getByte and setByte calls below leave those indices where they are.
        return Unpooled.buffer(size)
    }

    /**
     * The mask gives 0..255, so a byte 0xFF reads as 255 rather than -1.
     */
    override fun get(bytes: ByteBuf, index: Int): Int = bytes.getByte(index).toInt() and 0xff

    override fun set(bytes: ByteBuf, index: Int, i: Int) {
        // setByte stores only the low eight bits of i, so no mask is needed here.
        bytes.setByte(index, i)
    }

    companion object {
        fun get(): ByteOps<ByteBuf> {
            return get(ByteOrder.BIG_ENDIAN, false)
        }

        fun get(byteOrder: ByteOrder): ByteOps<ByteBuf> {
            return get(byteOrder, false)
        }

        fun get(wordSwap: Boolean): ByteOps<ByteBuf> {
            return get(ByteOrder.BIG_ENDIAN, wordSwap)
        }

        fun get(byteOrder: ByteOrder, wordSwap: Boolean): ByteOps<ByteBuf> {
            return when (byteOrder) {
                ByteOrder.BIG_ENDIAN -> if (wordSwap) BIG_ENDIAN_SWAPPED_OPS else BIG_ENDIAN_OPS
                ByteOrder.LITTLE_ENDIAN -> if (wordSwap) LITTLE_ENDIAN_SWAPPED_OPS else LITTLE_ENDIAN_OPS
                else -> throw IllegalArgumentException("byteOrder: $byteOrder")
            }
        }

        private val BIG_ENDIAN_OPS = ByteBufByteOps(BigEndianOps)
        private val BIG_ENDIAN_SWAPPED_OPS = ByteBufByteOps(BigEndianWordSwappedOps)
        private val LITTLE_ENDIAN_OPS = ByteBufByteOps(LittleEndianOps)
        private val LITTLE_ENDIAN_SWAPPED_OPS = ByteBufByteOps(LittleEndianWordSwappedOps)
    }
}
