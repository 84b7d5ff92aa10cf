/*
 * Maps bit device numbers onto the sixteen-bit words holding them: word index, byte offset, bit
 * position, and word-aligned starts and spans for ranges.
 */
package com.garvozo.ignition.drivers.mitsubishi.util;

import kotlin.ranges.IntRange;

/**
 * Helpers for bit devices packed sixteen to a word.
 */
public final class PackedBits {
    public static final int BITS_PER_WORD = 16;

    private static final int BYTES_PER_WORD = BITS_PER_WORD / 8;

    private PackedBits() {
    }

    /**
     * Device 37 falls in word 2, so its word starts at byte 4.
     */
    public static int wordByteOffset(int deviceNumber) {
        return wordIndex(deviceNumber) * BYTES_PER_WORD;
    }

    public static int bitIndexInWord(int deviceNumber) {
        return deviceNumber % BITS_PER_WORD;
    }

    public static int alignToWord(int deviceNumber) {
        return wordIndex(deviceNumber) * BITS_PER_WORD;
    }

    public static IntRange wordRange(IntRange deviceRange) {
        return new IntRange(wordIndex(deviceRange.getFirst()), wordIndex(deviceRange.getLast()));
    }

    /**
     * For devices 5..20 this gives 0..32: both ends round down to 0 and 16, then 16 is added to
     * the end.
     */
    public static IntRange wordAlignedDeviceRange(IntRange deviceRange) {
        return new IntRange(
            alignToWord(deviceRange.getFirst()),
            alignToWord(deviceRange.getLast()) + BITS_PER_WORD
        );
    }

    static int wordIndex(int deviceNumber) {
        return deviceNumber / BITS_PER_WORD;
    }
}
