/*
 * Publishes read-only diagnostic variables for one FINS device under its "[Diagnostics]" node. The
 * constructor registers a startup task that creates the variables, so the nodes exist only after
 * the fragment's lifecycle has started. Each variable holds no stored value: a value attribute
 * filter runs its lambda on every read, so reads reflect the device's current config and status.
 * The address space filter claims exactly the node ids held by this fragment's node manager.
 */
package com.garvozo.ignition.drivers.omron.fins.diagnostics

import com.garvozo.ignition.drivers.omron.fins.FinsDevice
import com.garvozo.ignition.drivers.omron.fins.FinsTcpDevice
import com.garvozo.ignition.drivers.omron.fins.FinsUdpDevice
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SampledAddressSpaceFragment
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilterContext
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant

class FinsDiagnosticsAddressSpace(
    server: OpcUaServer,
    private val device: FinsDevice
) : SampledAddressSpaceFragment(server, device) {

    private val filter: SimpleAddressSpaceFilter

    init {
        // Copies the inherited node manager into a local so that the filter lambda queries that
        // instance.
        val nodeManager = nodeManager
        filter = SimpleAddressSpaceFilter.create { nodeId -> nodeManager.containsNode(nodeId) }

        // Only the parent id is computed here; the startup task links each variable to this id
        // with an inverse HasComponent reference.
        val diagnosticsFolderNodeId = device.context.nodeId("[Diagnostics]")
        lifecycleManager.addStartupTask {
            addDiagnosticNodes(diagnosticsFolderNodeId)
        }
    }

    override fun getFilter(): AddressSpaceFilter = filter

    private fun addDiagnosticNodes(parentNodeId: NodeId) {
        // Device name
        addVariableNode(parentNodeId, "Name", NodeIds.String) { _ ->
            DataValue(Variant(device.context.name))
        }

        // Hostname/IP
        addVariableNode(parentNodeId, "Hostname", NodeIds.String) { _ ->
            val hostname = when (device) {
                is FinsTcpDevice -> device.config.connectivity.hostname
                is FinsUdpDevice -> device.config.connectivity.remoteAddress
                else -> null
            }
            DataValue(Variant(hostname))
        }

        // Port
        addVariableNode(parentNodeId, "Port", NodeIds.Int32) { _ ->
            val port = when (device) {
                is FinsTcpDevice -> device.config.connectivity.port
                is FinsUdpDevice -> device.config.connectivity.remotePort
                else -> null
            }
            DataValue(Variant(port))
        }

        // Status
        addVariableNode(parentNodeId, "Status", NodeIds.String) { _ ->
            DataValue(Variant(device.status))
        }

        // Connection status (only for TCP)
        if (device is FinsTcpDevice) {
            // Only TCP devices get this node; its value is true only when the status string equals
            // "Connected" exactly.
            addVariableNode(parentNodeId, "Connected", NodeIds.Boolean) { _ ->
                DataValue(Variant(device.status == "Connected"))
            }
        }
    }

    private fun addVariableNode(
        parentNodeId: NodeId,
        name: String,
        dataType: NodeId = NodeIds.String,
        getValue: (AttributeFilterContext) -> DataValue
    ) {
        UaVariableNode.build(nodeContext) { builder ->
            builder.run {
                // Each variable's id is the diagnostics path plus its name, for example
                // "[Diagnostics]/Port".
                nodeId = device.context.nodeId("[Diagnostics]/$name")
                browseName = device.context.qualifiedName(name)
                displayName = LocalizedText.english(name)
                this.dataType = dataType
                // The getValue lambda runs on every read of the Value attribute instead of a value
                // being stored on the node.
                addAttributeFilter(AttributeFilters.getValue { getValue(it) })

                // Add reference to parent
                addReference(Reference(
                    nodeId,
                    NodeIds.HasComponent,
                    parentNodeId.expanded(),
                    Reference.Direction.INVERSE
                ))

                // Builds the node and adds it to this fragment's node manager, which makes it
                // visible through the filter.
                buildAndAdd()
            }
        }
    }
}
