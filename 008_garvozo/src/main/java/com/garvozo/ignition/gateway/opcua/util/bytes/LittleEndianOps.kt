package com.garvozo.ignition.gateway.opcua.util.bytes

/**
 * The least significant byte sits at the lowest index, so bytes [0x78, 0x56, 0x34, 0x12] read as
 * Int 0x12345678.
 * The get lambda must return 0..255; the setters pass values already masked to 0..255.
 */
object LittleEndianOps : OrderedOps() {

    /** Byte index of each byte of the value, most significant first. */
    private val SHORT_ORDER = intArrayOf(1, 0)
    private val INT_ORDER = intArrayOf(3, 2, 1, 0)
    private val LONG_ORDER = intArrayOf(7, 6, 5, 4, 3, 2, 1, 0)

    override fun getShortFromBytes(get: (Int) -> Int): Short =
        (get(SHORT_ORDER[0]) shl 8 or get(SHORT_ORDER[1])).toShort()

    override fun getIntFromBytes(get: (Int) -> Int): Int {
        var value = 0
        for (index in INT_ORDER) value = (value shl 8) or get(index)
        return value
    }

    override fun getLongFromBytes(get: (Int) -> Int): Long {
        var value = 0L
        for (index in LONG_ORDER) value = (value shl 8) or get(index).toLong()
        return value
    }

    override fun setBytesFromShort(value: Short, set: (Int, Int) -> Unit) {
        set(SHORT_ORDER[0], (value.toInt() ushr 8) and 0xFF)
        set(SHORT_ORDER[1], value.toInt() and 0xFF)
    }

    override fun setBytesFromInt(value: Int, set: (Int, Int) -> Unit) {
        INT_ORDER.forEachIndexed { n, index -> set(index, (value ushr (8 * (3 - n))) and 0xFF) }
    }

    override fun setBytesFromLong(value: Long, set: (Int, Int) -> Unit) {
        LONG_ORDER.forEachIndexed { n, index -> set(index, (value ushr (8 * (7 - n))).toInt() and 0xFF) }
    }
}
