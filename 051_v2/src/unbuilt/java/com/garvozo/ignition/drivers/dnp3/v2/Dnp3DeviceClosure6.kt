/*
 * The map is keyed by name, so a second device with the same name replaces the entry, and either
 * shutdown removes it.
 */
package com.garvozo.ignition.drivers.dnp3.v2

import org.eclipse.milo.opcua.sdk.server.Lifecycle

/**
 * Manages adding/removing devices to [Dnp3ModuleHook.INSTANCES].
 */
class Dnp3DeviceClosure6(private val device: Dnp3Device) : Lifecycle {

    override fun startup() {
        Dnp3ModuleHook.INSTANCES[device.name] = device
    }

    override fun shutdown() {
        Dnp3ModuleHook.INSTANCES.remove(device.name)
    }
}
