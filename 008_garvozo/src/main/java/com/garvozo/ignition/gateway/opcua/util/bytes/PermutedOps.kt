package com.garvozo.ignition.gateway.opcua.util.bytes

/**
 * Orderings given by the byte index of each byte of a value, most significant first; the little-endian
 * orderings are such permutations. The get lambda must return 0..255; the setters pass values already
 * masked to 0..255.
 */
sealed class PermutedOps(
    private val shortOrder: IntArray,
    private val intOrder: IntArray,
    private val longOrder: IntArray
) : OrderedOps() {

    override fun getShortFromBytes(get: (Int) -> Int): Short =
        (get(shortOrder[0]) shl 8 or get(shortOrder[1])).toShort()

    override fun getIntFromBytes(get: (Int) -> Int): Int {
        var value = 0
        // Each pass shifts in one byte. With intOrder [3, 2, 1, 0] and bytes [0x78, 0x56, 0x34,
        // 0x12], the value grows 0x12, 0x1234, 0x123456, then 0x12345678.
        for (index in intOrder) value = (value shl 8) or get(index)
        return value
    }

    override fun getLongFromBytes(get: (Int) -> Int): Long {
        var value = 0L
        // Each byte is widened to Long before the or, so the shifts use all 64 bits.
        for (index in longOrder) value = (value shl 8) or get(index).toLong()
        return value
    }

    override fun setBytesFromShort(value: Short, set: (Int, Int) -> Unit) {
        set(shortOrder[0], (value.toInt() ushr 8) and 0xFF)
        set(shortOrder[1], value.toInt() and 0xFF)
    }

    override fun setBytesFromInt(value: Int, set: (Int, Int) -> Unit) {
        // n counts from the most significant byte: n=0 takes bits 24..31, and n=3 takes bits 0..7.
        intOrder.forEachIndexed { n, index -> set(index, (value ushr (8 * (3 - n))) and 0xFF) }
    }

    override fun setBytesFromLong(value: Long, set: (Int, Int) -> Unit) {
        longOrder.forEachIndexed { n, index -> set(index, (value ushr (8 * (7 - n))).toInt() and 0xFF) }
    }
}
