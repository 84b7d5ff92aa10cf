/*
 * Converts between binary integers and packed BCD, where each four-bit nibble holds one decimal
 * digit. The 16-bit forms carry four digits and the 32-bit forms carry eight. Decoding weights
 * each nibble by a power of ten, counting up from the lowest nibble. Encoding takes decimal digits
 * off the value, lowest digit first.
 */
package com.garvozo.ignition.gateway.opcua.util.bytes

// BCD -> Int/Short //

fun Short.decodeFromBcd16(): Short {
    val b0: Int = (toInt() ushr 8) and 0xFF
    val b1: Int = (toInt() ushr 0) and 0xFF

    // For 0x1234, b0 is 0x12 and b1 is 0x34, so the sum is 4 + 30 + 200 + 1000 = 1234.
    var value = b1 and 0xF;
    value += ((b1 and 0xF0) ushr 4) * 10;
    value += (b0 and 0xF) * 100;
    value += ((b0 and 0xF0) ushr 4) * 1000;

    return value.toShort()
}

fun Int.decodeFromBcd32(): Int {
    val b0: Int = (toInt() ushr 24) and 0xFF
    val b1: Int = (toInt() ushr 16) and 0xFF
    val b2: Int = (toInt() ushr 8) and 0xFF
    val b3: Int = (toInt() ushr 0) and 0xFF

    var value = b3 and 0xF;
    value += ((b3 and 0xF0) ushr 4) * 10;
    value += (b2 and 0xF) * 100;
    value += ((b2 and 0xF0) ushr 4) * 1000;
    value += (b1 and 0xF) * 10000;
    value += ((b1 and 0xF0) ushr 4) * 100000;
    value += (b0 and 0xF) * 1000000;
    value += ((b0 and 0xF0) ushr 4) * 10000000;

    return value
}

// Int/Short -> BCD //

fun Short.encodeToBcd16(): Short {
    var v: Int = this.toInt()
    var bcd: Int = 0
    // Only four digits fit, so higher digits are dropped; 12345 encodes as 0x2345.
    for (digit in 0..3) {
        bcd = bcd or (v % 10 shl (digit * 4))
        v /= 10
    }
    return bcd.toShort()
}

fun Int.encodeToBcd32(): Int {
    var v: Int = this
    var bcd: Int = 0
    for (digit in 0..7) {
        bcd = bcd or (v % 10 shl (digit * 4))
        v /= 10
    }
    return bcd
}
