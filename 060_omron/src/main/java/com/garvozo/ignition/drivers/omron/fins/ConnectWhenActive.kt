package com.garvozo.ignition.drivers.omron.fins

import kotlinx.coroutines.CoroutineScope

/**
 * Connects the client of [device] when the device becomes active.
 */
internal class ConnectWhenActive(
    private val device: FinsDevice
) : suspend (CoroutineScope) -> Unit {

    /**
     * Runs inside the device's coroutine scope, so cancelling the device's supervisor also cancels
     * a connect that is still in progress.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Unlike the startup connect, a failure here is not caught, and it ends the launched
        // coroutine.
        device.client.connect()
    }
}
