/*
 * Gives nodes built in a driver address space their node context: the server comes from the
 * adapter's device context, while node lookups go to that space's own node manager.
 */
package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.UaNodeManager
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext

internal class DriverAddressSpaceNodeContext(
    private val adapter: LegacyDriverAdapter<*>,
    private val space: LegacyDriverAdapter<*>.DriverAddressSpace,
) : UaNodeContext {
    override fun getServer(): OpcUaServer = adapter.deviceContext.server
    override fun getNodeManager(): UaNodeManager = space.nodeManager
}
