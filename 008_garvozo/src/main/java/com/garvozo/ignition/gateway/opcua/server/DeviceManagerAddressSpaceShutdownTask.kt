/*
 * Cancels an address space's supervisor job, blocking the calling thread until it finishes, and
 * only then unregisters the address space from its device manager.
 */
package com.garvozo.ignition.gateway.opcua.server

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking

internal class DeviceManagerAddressSpaceShutdownTask(private val addressSpace: DeviceManager.DeviceManagerAddressSpace) :
    Runnable {
    override fun run() {
        runBlocking {
            addressSpace.supervisor.cancelAndJoin()
        }
        addressSpace.deviceManager.unregister(addressSpace)
    }
}
