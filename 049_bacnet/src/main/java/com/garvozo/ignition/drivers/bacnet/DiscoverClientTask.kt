/*
 * Suspending task that discovers the remote BACnet device and returns a BacnetIpClient for it. It
 * takes the address, port and device number from the address space's connectivity settings.
 */
package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.LocalDevice
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope

internal class DiscoverClientTask(
    private val localDevice: LocalDevice,
    private val addressSpace: BacnetIpAddressSpace
) : suspend (CoroutineScope) -> BacnetIpClient {
    override suspend fun invoke(scope: CoroutineScope): BacnetIpClient {
        with(addressSpace.bacnetConfig) {
            // The discovery timeout setting is read as a number of seconds and converted to a
            // Duration.
            return BacnetIpClient.discover(
                localDevice,
                connectivity.remoteAddress,
                connectivity.remotePort,
                connectivity.remoteDeviceNumber,
                advanced.discoveryTimeout.toDuration(DurationUnit.SECONDS)
            )
        }
    }
}
