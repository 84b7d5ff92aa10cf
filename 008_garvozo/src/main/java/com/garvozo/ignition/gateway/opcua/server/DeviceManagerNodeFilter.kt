/*
 * Accepts a node id if the address space's node manager holds it, or else if its parsed device
 * name has an entry in the subscription model's subscribed items.
 */
package com.garvozo.ignition.gateway.opcua.server

import java.util.function.Predicate

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId

internal class DeviceManagerNodeFilter(private val addressSpace: DeviceManager.DeviceManagerAddressSpace) :
    Predicate<NodeId> {
    override fun test(it: NodeId): Boolean {
        if (addressSpace.nodeManager.containsNode(it)) {
            return true
        }

        val subscribedItems = addressSpace.deviceManager.deviceSubscriptionModel.subscribedItems
        // When parseNda returns null, or the device name is null, the empty string is looked up
        // instead.
        val deviceName = it.parseNda()?.deviceName ?: ""
        return subscribedItems.containsKey(deviceName)
    }
}
