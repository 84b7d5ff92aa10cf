/*
 * Accepts a node id only when it parses to a device address whose device name equals this device
 * address space's name.
 */
package com.garvozo.ignition.gateway.opcua.server

import java.util.function.Predicate

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId

internal class DeviceNodeFilter(private val deviceAddressSpace: DeviceManager.DeviceAddressSpace) :
    Predicate<NodeId> {
    override fun test(it: NodeId): Boolean {
        val address: NodeDeviceAddress? = it.parseNda()
        return address?.deviceName == deviceAddressSpace.name
    }
}
