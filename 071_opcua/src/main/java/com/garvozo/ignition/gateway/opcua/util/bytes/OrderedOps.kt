package com.garvozo.ignition.gateway.opcua.util.bytes

/**
 * Sealed so the set of byte orderings is fixed; implementations decide where each byte index goes
 * while the caller only supplies access.
 */
@Suppress("WeakerAccess")
sealed class OrderedOps {

    /**
     * @param get a lambda mapping 0..(Short.SIZE_BYTES - 1) to bytes (represented as ints in 0..255).
     * @return value obtained from the bytes.
     */
    abstract fun getShortFromBytes(get: (Int) -> Int): Short

    /**
     * @param get a lambda mapping 0..(Int.SIZE_BYTES - 1) to bytes (represented as ints in 0..255).
     * @return value obtained from the bytes.
     */
    abstract fun getIntFromBytes(get: (Int) -> Int): Int

    /**
     * @param get a lambda mapping 0..(Long.SIZE_BYTES - 1) to bytes (represented as ints in 0..255).
     * @return value obtained from the bytes.
     */
    abstract fun getLongFromBytes(get: (Int) -> Int): Long

    /**
     * @param value value to extract.
     * @param set lambda that interprets (index, byte).
     */
    abstract fun setBytesFromShort(value: Short, set: (Int, Int) -> Unit)

    /**
     * @param value value to extract.
     * @param set lambda that interprets (index, byte).
     */
    abstract fun setBytesFromInt(value: Int, set: (Int, Int) -> Unit)

    /**
     * @param value value to extract.
     * @param set lambda that interprets (index, byte).
     */
    abstract fun setBytesFromLong(value: Long, set: (Int, Int) -> Unit)

    /**
     * Prints the ordering's class name, such as BigEndianOps, for logs.
     */
    override fun toString(): String = this::class.java.simpleName
}
