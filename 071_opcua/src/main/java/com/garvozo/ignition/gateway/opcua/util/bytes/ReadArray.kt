package com.garvozo.ignition.gateway.opcua.util.bytes

/**
 * Similar to arrayOf, but reads each element from an object of type T.
 */
inline fun <T, reified E> readArray(
    bytes: T, index: Int,
    arrayLength: Int,
    elementSize: Int,
    readElement: (bytes: T, index: Int) -> E
): Array<E> = Array<E>(arrayLength) { i -> readElement(bytes, index + (i * elementSize)) }
