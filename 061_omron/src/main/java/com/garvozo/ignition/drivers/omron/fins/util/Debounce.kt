/*
 * Enforces a minimum gap between elements forwarded to a channel. The SendChannel form runs a
 * conflated actor that, for each element, waits out the rest of the timeout since its last
 * forward. The ReceiveChannel form pipes its source into such a wrapper over a new conflated
 * channel. Long overloads take milliseconds.
 */
package com.garvozo.ignition.drivers.omron.fins.util

import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.delay

fun <T> ReceiveChannel<T>.debounce(timeout: Long, scope: CoroutineScope): ReceiveChannel<T> {
    val timeoutDuration = Duration.ofMillis(timeout)
    return debounce(timeoutDuration, scope)
}

fun <T> ReceiveChannel<T>.debounce(timeout: Duration, scope: CoroutineScope): ReceiveChannel<T> {
    return scope.produce(capacity = Channel.CONFLATED) {
        // Forward every received element through a debounced view of the producer's own channel.
        val db = channel.debounce(timeout, scope)
        consumeEach { db.send(it) }
    }
}

fun <T> SendChannel<T>.debounce(timeout: Long, scope: CoroutineScope): SendChannel<T> {
    val timeoutDuration = Duration.ofMillis(timeout)
    return debounce(timeoutDuration, scope)
}

fun <T> SendChannel<T>.debounce(timeout: Duration, scope: CoroutineScope): SendChannel<T> {
    return scope.actor(capacity = Channel.CONFLATED) {
        val timeoutNanos = timeout.toNanos()
        var lastSend = -1L

        channel.consumeEach {
            // Wait until at least `timeout` has passed since the previous send.
            val sinceLastSend = System.nanoTime() - lastSend
            if (sinceLastSend < timeoutNanos) {
                // For example, with a 100 ms timeout and the last forward 30 ms ago, this waits 70
                // ms.
                val delayTime = (timeoutNanos - sinceLastSend).coerceAtMost(timeoutNanos)
                delay(TimeUnit.MILLISECONDS.convert(delayTime, TimeUnit.NANOSECONDS))
            }

            // If the target is closed, the element is dropped instead of throwing.
            if (!this@debounce.isClosedForSend) this@debounce.send(it)

            // The time is taken after send returns, so time spent suspended in send counts toward
            // the next gap.
            lastSend = System.nanoTime()
        }
    }
}
