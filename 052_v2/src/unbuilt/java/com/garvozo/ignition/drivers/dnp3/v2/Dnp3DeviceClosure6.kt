package com.garvozo.ignition.drivers.dnp3.v2

import org.eclipse.milo.opcua.sdk.server.Lifecycle

// Registers the device under its context name while it is running.
class Dnp3DeviceClosure6(
    private val device: Dnp3Device,
) : Lifecycle {

    override fun startup() {
        // A second device with the same context name replaces the earlier entry.
        Dnp3ModuleHook.INSTANCES[device.context.name] = device
    }

    override fun shutdown() {
        // Removal is keyed by name only, so it also drops a different device registered later
        // under the same name.
        Dnp3ModuleHook.INSTANCES.remove(device.context.name)
    }
}
