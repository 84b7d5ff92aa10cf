package com.garvozo.ignition.gateway.opcua.util.bytes

/**
 * The least significant byte sits at the lowest index, so bytes [0x78, 0x56, 0x34, 0x12] read as
 * Int 0x12345678.
 * The get lambda must return 0..255; the setters pass values already masked to 0..255.
 */
object LittleEndianOps : PermutedOps(
    intArrayOf(1, 0),
    intArrayOf(3, 2, 1, 0),
    intArrayOf(7, 6, 5, 4, 3, 2, 1, 0)
)
