/*
 * Sets up a device manager address space. It adds the device root folder to the node manager and
 * links it under the standard Objects folder, adds the vendor server info nodes, and then
 * registers with the device manager.
 */
package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.namespaces.VendorServerInfoNodes
import org.eclipse.milo.opcua.stack.core.Identifiers

internal class DeviceManagerDeviceManagerAddressSpaceClosure(private val addressSpace: DeviceManager.DeviceManagerAddressSpace) :
    Runnable {
    override fun run() {
        addressSpace.nodeManager.addNode(addressSpace.deviceRootFolder)
        // The reference points from the root folder back to ObjectsFolder in the inverse
        // direction, which makes the folder a HasComponent child of Objects.
        addressSpace.deviceRootFolder.addReference(
            Reference(
                addressSpace.deviceRootFolder.getNodeId(),
                Identifiers.HasComponent,
                Identifiers.ObjectsFolder.expanded(),
                Reference.Direction.INVERSE
            )
        )
        VendorServerInfoNodes.add(addressSpace.getNodeContext())
        addressSpace.deviceManager.register(addressSpace)
    }
}
