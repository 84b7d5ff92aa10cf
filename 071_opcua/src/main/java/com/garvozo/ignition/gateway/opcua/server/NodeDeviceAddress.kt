package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId

/**
 * Associates a node with a device address.
 *
 * @property nodeId The NodeID of the node
 * @property deviceName The device to which this node references
 * @property address the address within the [deviceName] where this node gets its value from.
 */
data class NodeDeviceAddress(
    val nodeId: NodeId,
    val deviceName: String,
    val address: String
)
