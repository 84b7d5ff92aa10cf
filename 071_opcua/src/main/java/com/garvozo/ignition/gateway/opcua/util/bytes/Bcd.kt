/*
 * Converts between binary integers and packed BCD, one decimal digit per four-bit nybble, for
 * 16-bit values (four digits) and 32-bit values (eight digits). Decoding weighs each nybble by its
 * power of ten, and encoding takes decimal digits lowest first and places them in rising nybbles.
 */
package com.garvozo.ignition.gateway.opcua.util.bytes

// TODO abstract over ByteOps
//    check for range 0...10000 ?

internal fun Short.decodeFromBcd16(): Short {
    // E.g. 2023 => 0x20, 0x23

    val bs = this.toInt()
    val b0 = ((bs shr 8) and 0xff)
    val b1 = ((bs shr 0) and 0xff)

    // Nybbles are weighted without checking that each is at most 9. For example 0x2023 gives b0
    // 0x20 and b1 0x23, so 3 + 2*10 + 0*100 + 2*1000 = 2023.
    var value = 0
    value = value + (0x0f and b1) * 1
    value = value + (0xf0 and b1 shr 4) * 10
    value = value + (0x0f and b0) * 100
    value = value + (0xf0 and b0 shr 4) * 1_000

    return value.toShort()
}

internal fun Int.decodeFromBcd32(): Int {
    // E.g. 98765432 => 0x98, 0x76, 0x54, 0x32

    val bs: Int = this

    // Masking after each shift drops sign extension, so a negative Int such as 0x98765432 still
    // yields the bytes 0x98, 0x76, 0x54 and 0x32.
    val b0: Int = 0xff and (bs shr 24) // most significant byte
    val b1: Int = 0xff and (bs shr 16)
    val b2: Int = 0xff and (bs shr 8)
    val b3: Int = 0xff and (bs shr 0) // least significant byte

    var value = 0
    value += (0x0f and b3) * 1
    value += (0xf0 and b3 shr 4) * 10
    value += (0x0f and b2) * 100
    value += (0xf0 and b2 shr 4) * 1_000
    value += (0x0f and b1) * 10_000
    value += (0xf0 and b1 shr 4) * 100_000
    value += (0x0f and b0) * 1_000_000
    value += (0xf0 and b0 shr 4) * 10_000_000

    return value
}

internal fun Short.encodeToBcd16(): Short {
    var v = this.toInt()
    var bcd = 0
    // Only four digits fit: 2023 becomes 0x2023, while 12345 keeps only 2345 and becomes 0x2345.
    repeat(4) { i ->
        val digit: Int = v % 10
        val nybble = digit shl (i * 4)
        bcd = bcd or nybble
        v /= 10
    }
    return bcd.toShort()
}

internal fun Int.encodeToBcd32(): Int {
    var v = this
    var bcd = 0
    repeat(8) { i ->
        val digit: Int = v % 10
        val nybble = digit shl (i * 4)
        bcd = bcd or nybble
        v /= 10
    }
    return bcd
}
