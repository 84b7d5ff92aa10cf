package com.garvozo.ignition.drivers.iec61850

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Reconnects after the server went down: waits the listener's current delay, doubles it for the
 * next outage (up to [MAX_DELAY_MS]) and calls Connect() again.
 */
internal class ReconnectTask(
    private val device: Iec61850Device,
    private val listener: ReconnectListener
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val wait = listener.nextDelay
        // The delay is doubled before waiting, so the waits run 100, 200, 400 … 12,800 ms, then
        // 15,000 ms for every later retry.
        listener.nextDelay = (wait * 2).coerceAtMost(MAX_DELAY_MS)
        delay(wait)

        device.logger.debug("reconnecting after ${wait}ms")
        device.client.Connect()
    }

    private companion object {
        const val MAX_DELAY_MS = 15_000L
    }
}
