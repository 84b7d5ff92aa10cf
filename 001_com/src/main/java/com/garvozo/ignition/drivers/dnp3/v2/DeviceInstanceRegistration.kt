/*
 * Puts the device into the shared Dnp3ModuleHook.INSTANCES under its context name on startup and
 * removes that entry on shutdown.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import org.eclipse.milo.opcua.sdk.server.Lifecycle

class DeviceInstanceRegistration(private val device: Dnp3Device) : Lifecycle {

    override fun startup() {
        Dnp3ModuleHook.INSTANCES[device.context.name] = device
    }

    override fun shutdown() {
        Dnp3ModuleHook.INSTANCES.remove(device.context.name)
    }

}
