/*
 * Links a `NodeId` to a device name and address, with value equality.
 */
package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId

data class NodeDeviceAddress(
    val nodeId: NodeId,
    val deviceName: String,
    val address: String,
)
