package com.garvozo.ignition.gateway.opcua.util.bytes

/**
 * Bytes inside each 16-bit word stay big-endian, but the word order is reversed. So [0x56, 0x78,
 * 0x12, 0x34] reads as Int 0x12345678, and a Long's lowest word comes first. A Short is a single
 * word, so its handling matches BigEndianOps. The get lambda must return 0..255 here too, or ORing
 * would corrupt the higher bytes.
 */
@Suppress("NOTHING_TO_INLINE")
object BigEndianWordSwappedOps : OrderedOps() {

    /**
     *      IN:  [b0, b1, b2, b3]
     *      OUT: [b0  b1]
     */
    override inline fun getShortFromBytes(get: (Int) -> Int): Short =
        (get(0) shl 8 or get(1)).toShort()

    /**
     *      IN:  [b0, b1, b2, b3]
     *      OUT: [b2, b3, b0, b1]
     */
    override inline fun getIntFromBytes(get: (Int) -> Int): Int =
        (get(2) shl 24) or
        (get(3) shl 16) or
        (get(0) shl 8) or
        get(1)

    /**
     *      IN:  [b0, b1, b2, b3, b4, b5, b6, b7]
     *      OUT: [b6, b7, b4, b5, b2, b3, b0, b1]
     */
    override inline fun getLongFromBytes(get: (Int) -> Int): Long =
        (get(6).toLong() shl 56) or
        (get(7).toLong() shl 48) or
        (get(4).toLong() shl 40) or
        (get(5).toLong() shl 32) or
        (get(2).toLong() shl 24) or
        (get(3).toLong() shl 16) or
        (get(0).toLong() shl 8) or
        (get(1).toLong() shl 0)

    // BYTES <- VALUE //

    /**
     *      IN:  [  b0  b1  ]
     *      OUT: [b0, b1]
     */
    override inline fun setBytesFromShort(value: Short, set: (Int, Int) -> Unit) {
        set(0, (value.toInt() ushr 8) and 0xFF)
        set(1, (value.toInt() ushr 0) and 0xFF)
    }

    /**
     *      IN:  [b0, b1, b2, b3]
     *      OUT: [b2, b3, b0, b1]
     */
    override inline fun setBytesFromInt(value: Int, set: (Int, Int) -> Unit) {
        set(2, (value ushr 24) and 0xFF)
        set(3, (value ushr 16) and 0xFF)
        set(0, (value ushr 8) and 0xFF)
        set(1, (value ushr 0) and 0xFF)
    }

    /**
     *      IN:  [b0, b1, b2, b3, b4, b5, b6, b7]
     *      OUT: [b6, b7, b4, b5, b2, b3, b0, b1]
     */
    override inline fun setBytesFromLong(value: Long, set: (Int, Int) -> Unit) {
        set(6, (value ushr 56).toInt() and 0xFF)
        set(7, (value ushr 48).toInt() and 0xFF)
        set(4, (value ushr 40).toInt() and 0xFF)
        set(5, (value ushr 32).toInt() and 0xFF)
        set(2, (value ushr 24).toInt() and 0xFF)
        set(3, (value ushr 16).toInt() and 0xFF)
        set(0, (value ushr 8).toInt() and 0xFF)
        set(1, (value ushr 0).toInt() and 0xFF)
    }
}
