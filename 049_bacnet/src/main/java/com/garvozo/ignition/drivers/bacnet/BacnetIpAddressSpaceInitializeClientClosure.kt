package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.LocalDevice
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope

internal class BacnetIpAddressSpaceInitializeClientClosure(
    private val localDevice: LocalDevice,
    private val addressSpace: BacnetIpAddressSpace
) : suspend (CoroutineScope) -> BacnetIpClient {
    override suspend fun invoke(scope: CoroutineScope): BacnetIpClient {
        with(addressSpace.bacnetSettings) {
            return BacnetIpClient.discover(
                localDevice,
                remoteAddress,
                remotePort,
                remoteDeviceNumber,
                discoveryTimeout.toDuration(DurationUnit.SECONDS)
            )
        }
    }
}
