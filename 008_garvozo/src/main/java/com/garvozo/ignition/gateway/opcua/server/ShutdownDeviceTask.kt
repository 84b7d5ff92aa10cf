/*
 * Runnable that shuts down the given device, and does nothing when it is null.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.opcua.server.api.Device

internal class ShutdownDeviceTask(private val device: Device?) : Runnable {
    override fun run() {
        device?.shutdown()
    }
}
