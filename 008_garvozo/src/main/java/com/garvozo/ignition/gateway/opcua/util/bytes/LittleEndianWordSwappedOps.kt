package com.garvozo.ignition.gateway.opcua.util.bytes

/**
 * Bytes inside each 16-bit word stay little-endian, but the word order is reversed, so the first
 * word is the most significant: [0x34, 0x12, 0x78, 0x56] read as Int 0x12345678. A Short is a single
 * word, so its handling matches LittleEndianOps.
 * The get lambda must return 0..255; the setters pass values already masked to 0..255.
 */
object LittleEndianWordSwappedOps : PermutedOps(
    intArrayOf(1, 0),
    intArrayOf(1, 0, 3, 2),
    intArrayOf(1, 0, 3, 2, 5, 4, 7, 6)
)
