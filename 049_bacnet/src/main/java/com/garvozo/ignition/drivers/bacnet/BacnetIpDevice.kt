/*
 * Presents a BACnet/IP address space as a device. Startup creates and starts the address space,
 * then registers the device by name in a shared map. Shutdown stops the address space and
 * unregisters the device. Status and client read the lateinit address space, so they fail before
 * startup has run.
 */
package com.garvozo.ignition.drivers.bacnet

import com.google.common.collect.Maps
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.util.Managed
import java.nio.file.Path
import java.util.concurrent.ConcurrentMap
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite

class BacnetIpDevice(
        private val context: DeviceContext,
        private val bacnetConfig: BacnetIpRemoteDeviceConfig
) : AddressSpaceComposite(context.server), Device {

    private lateinit var addressSpace: BacnetIpAddressSpace

    internal val deviceFolderPath: Path = context.deviceFolderPath

    companion object {
        internal val INSTANCES: ConcurrentMap<String, BacnetIpDevice> = Maps.newConcurrentMap()
    }

    val name: String get() = context.name

    fun getTypeId() = BacnetModuleHook.BacnetIpDeviceExtensionPoint.typeId()

    override fun getStatus() = addressSpace.status

    internal val client: Managed<BacnetIpClient>
        get() = addressSpace.client

    override fun startup() {
        addressSpace = BacnetIpAddressSpace(context, bacnetConfig, this)
        addressSpace.startup()

        // A device started with the same name replaces the earlier entry.
        INSTANCES[name] = this
    }

    override fun shutdown() {
        addressSpace.shutdown()

        INSTANCES.remove(name)
    }
}
