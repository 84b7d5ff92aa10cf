/*
 * Publishes a FINS device's diagnostics as OPC UA variable nodes under the device's
 * "[Diagnostics]" folder. The init block registers a startup task, so the nodes are added when the
 * fragment's lifecycle starts, not at construction. Each node's value is produced on every read by
 * a value attribute filter that calls a lambda over the device's current settings or status.
 */
package com.garvozo.ignition.drivers.omron.fins.diagnostics

import com.garvozo.ignition.drivers.omron.fins.FinsDevice
import com.garvozo.ignition.drivers.omron.fins.FinsTcpDevice
import com.garvozo.ignition.drivers.omron.fins.FinsUdpDevice
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SampledAddressSpaceFragment
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.api.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilterContext
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant

class FinsDiagnosticsAddressSpace(
    server: OpcUaServer,
    private val device: FinsDevice
) : SampledAddressSpaceFragment(server, device) {
    // Only nodes held by this fragment's node manager belong to this address space.
    private val filter = SimpleAddressSpaceFilter.create(nodeManager::containsNode)

    override fun getFilter(): AddressSpaceFilter = filter

    init {
        // The folder id is resolved at construction, but the child nodes are only built once the
        // startup task runs.
        val diagnosticsFolderNodeId = device.context.nodeId("[Diagnostics]")
        lifecycleManager.addStartupTask {
            addDiagnosticNodes(diagnosticsFolderNodeId)
        }
    }

    private fun addDiagnosticNodes(parentNodeId: NodeId) {
        addVariableNode(
            parentNodeId,
            "Name"
        ) { DataValue(Variant(device.context.name)) }
        addVariableNode(
            parentNodeId,
            "Hostname"
        ) {
            // Devices that are neither TCP nor UDP get a null hostname, which is wrapped in the
            // Variant as is.
            val hostname = when (device) {
                is FinsTcpDevice -> device.settings.hostname
                is FinsUdpDevice -> device.settings.remoteAddress
                else -> null
            }
            DataValue(Variant(hostname))
        }
        addVariableNode(
            parentNodeId,
            "Port",
            Identifiers.Int32
        ) {
            // TCP devices report their port and UDP devices their remote port; other device types
            // give null even though the node is typed Int32.
            val port = when (device) {
                is FinsTcpDevice -> device.settings.port
                is FinsUdpDevice -> device.settings.remotePort
                else -> null
            }
            DataValue(Variant(port))
        }
        addVariableNode(
            parentNodeId,
            "Status"
        ) { DataValue(Variant(device.status)) }
        // Only TCP devices get a Connected node; it is true only when the status string equals
        // "Connected" exactly.
        if (device is FinsTcpDevice) {
            addVariableNode(
                parentNodeId,
                "Connected",
                Identifiers.Boolean
            ) { DataValue(Variant(device.status == "Connected")) }
        }
    }

    /**
     * Callers that pass no dataType get String nodes; Port and Connected pass Int32 and Boolean.
     */
    private fun addVariableNode(
        parentNodeId: NodeId,
        name: String,
        dataType: NodeId = Identifiers.String,
        getValue: (AttributeFilterContext) -> DataValue
    ) {
        UaVariableNode.build(nodeContext) { builder ->
            builder.nodeId = device.context.nodeId("[Diagnostics]/$name")
            builder.browseName = device.context.qualifiedName(name)
            builder.displayName = LocalizedText.english(name)
            builder.dataType = dataType
            // The lambda runs on each value read, so clients always see the device's live values
            // rather than a cached copy.
            builder.addAttributeFilter(AttributeFilters.getValue { getValue(it) })
            // The INVERSE HasComponent reference makes this node a component of the parent folder.
            builder.addReference(
                Reference(builder.nodeId, Identifiers.HasComponent, parentNodeId.expanded(), Reference.Direction.INVERSE)
            )
            builder.buildAndAdd()
        }
    }
}
