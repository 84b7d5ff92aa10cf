/*
 * Hands out doubling delays that stop growing at max; reset restarts from initial.
 */
package com.garvozo.ignition.gateway.opcua.util

import java.util.concurrent.atomic.AtomicReference

class DelaySequence(private val initial: Long = 8L, private val max: Long = 64L) {
    private val iterator = AtomicReference(sequence().iterator())

    private fun sequence(): Sequence<Long> {
        return sequence {
            var next = initial
            while (true) {
                yield(next)
                // Defaults give 8, 16, 32, 64, 64, ...; a value not below max repeats.
                next = if (next < max) { next * 2 } else { next }
            }
        }
    }

    fun next(): Long = iterator.get().next()

    fun reset() = iterator.set(sequence().iterator())
}
