package com.garvozo.ignition.drivers.omron.fins

import kotlinx.coroutines.CoroutineScope

// Connects the client on startup; a failed connect is only logged.
internal class ConnectOnStartup(
    private val device: FinsDevice,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Any Throwable from connect is caught and logged at debug level, so a failed startup connect
     * never fails the launching coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            device.client.connect()
        } catch (t: Throwable) {
            // Logged at debug only; the device stays unconnected and nothing here tries again.
            device.logger.debug("Error connecting", t)
        }
    }
}
