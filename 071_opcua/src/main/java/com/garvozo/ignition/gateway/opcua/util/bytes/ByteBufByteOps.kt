/*
 * Adapts a Netty ByteBuf to the byte operations by supplying buffer creation and single-byte
 * absolute reads and writes, while the OrderedOps passed to AbstractByteOps sets the multi-byte
 * layout. The companion keeps one shared instance for each pairing of byte order and word swap,
 * and its overloaded get functions pick one.
 */
package com.garvozo.ignition.gateway.opcua.util.bytes

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import java.nio.ByteOrder

class ByteBufByteOps(orderedOps: OrderedOps = BigEndianOps) : AbstractByteOps<ByteBuf>(orderedOps) {
    override fun create(size: Int): ByteBuf = Unpooled.buffer(size)

    /**
     * getByte returns a signed byte, and toUByte maps it to 0..255, so 0xFF reads as 255 rather
     * than -1.
     */
    override fun get(bytes: ByteBuf, index: Int): Int = bytes.getByte(index).toUByte().toInt()
    override fun set(bytes: ByteBuf, index: Int, i: Int) {
        // setByte keeps only the low eight bits of i.
        bytes.setByte(index, i)
    }

    companion object {
        private val BIG_ENDIAN_OPS = ByteBufByteOps(BigEndianOps)
        private val BIG_ENDIAN_SWAPPED_OPS = ByteBufByteOps(BigEndianWordSwappedOps)
        private val LITTLE_ENDIAN_OPS = ByteBufByteOps(LittleEndianOps)
        private val LITTLE_ENDIAN_SWAPPED_OPS = ByteBufByteOps(LittleEndianWordSwappedOps)

        fun get(): ByteOps<ByteBuf> = get(ByteOrder.BIG_ENDIAN, false)

        operator fun get(byteOrder: ByteOrder): ByteOps<ByteBuf> = get(byteOrder, false)

        operator fun get(wordSwap: Boolean): ByteOps<ByteBuf> =
            get(ByteOrder.BIG_ENDIAN, wordSwap)

        operator fun get(
            byteOrder: ByteOrder = ByteOrder.BIG_ENDIAN,
            wordSwap: Boolean = false
        ): ByteOps<ByteBuf> {
            // ByteOrder is a class rather than an enum, so the when needs an else branch, and that
            // branch throws.
            return when (byteOrder) {
                ByteOrder.BIG_ENDIAN -> if (wordSwap) BIG_ENDIAN_SWAPPED_OPS else BIG_ENDIAN_OPS
                ByteOrder.LITTLE_ENDIAN -> if (wordSwap) LITTLE_ENDIAN_SWAPPED_OPS else LITTLE_ENDIAN_OPS
                else -> throw IllegalArgumentException("byteOrder: $byteOrder")
            }
        }
    }
}
