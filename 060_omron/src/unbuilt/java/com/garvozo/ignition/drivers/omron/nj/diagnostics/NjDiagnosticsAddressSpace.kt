/*
 * Publishes a device's connection diagnostics as OPC UA variable nodes under its [Diagnostics]
 * folder. A lifecycle startup task builds the nodes, and each value is computed on every read from
 * the driver and device context rather than stored. The filter matches only nodes held by this
 * fragment's node manager, so the fragment answers only for nodes it added itself.
 */
package com.garvozo.ignition.drivers.omron.nj.diagnostics

import com.garvozo.ignition.drivers.omron.nj.NjDriver
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SampledAddressSpaceFragment
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceComposite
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

class NjDiagnosticsAddressSpace(
    server: OpcUaServer,
    composite: AddressSpaceComposite,
    private val driver: NjDriver,
    private val deviceContext: DeviceContext
) : SampledAddressSpaceFragment(server, composite) {

    private val filter: SimpleAddressSpaceFilter =
        SimpleAddressSpaceFilter.create(nodeManager::containsNode)

    init {
        val diagnosticsFolderNodeId: NodeId = deviceContext.nodeId("[Diagnostics]")

        // The folder id is resolved now, but the nodes are created only when the lifecycle starts.
        lifecycleManager.addStartupTask { addDiagnosticNodes(diagnosticsFolderNodeId) }
    }

    override fun getFilter(): AddressSpaceFilter = filter

    private fun addDiagnosticNodes(parentNodeId: NodeId) {
        addVariableNode(parentNodeId, "Name") { DataValue(Variant(deviceContext.name)) }
        addVariableNode(parentNodeId, "Hostname") {
            DataValue(Variant(driver.driverSettings.hostname))
        }
        // Port is the one node typed Int32; the others use the String default.
        addVariableNode(parentNodeId, "Port", Identifiers.Int32, NjDiagnosticsAddressSpaceAddDiagnosticNodesClosure3)
        addVariableNode(parentNodeId, "Status") { DataValue(Variant(driver.driverStatus)) }
        // True only when the status text equals "Connected" exactly; any other status, including
        // one with different casing, reads false.
        addVariableNode(parentNodeId, "Connected") {
            DataValue(Variant(driver.driverStatus == "Connected"))
        }
    }

    private fun addVariableNode(
        parentNodeId: NodeId,
        name: String,
        dataType: NodeId = Identifiers.String,
        getValue: (AttributeFilterContext) -> DataValue
    ) {
        // Node ids nest under the folder path, so the name "Port" gives
        // deviceContext.nodeId("[Diagnostics]/Port").
        UaVariableNode.build(nodeContext) { builder ->
            builder.nodeId = deviceContext.nodeId("[Diagnostics]/$name")
            builder.browseName = deviceContext.qualifiedName(name)
            builder.displayName = LocalizedText.english(name)
            builder.dataType = dataType
            builder.addAttributeFilter(AttributeFilters.getValue { getValue(it) })
            // An inverse HasComponent reference from the node to the parent makes the node browse
            // as a component of the Diagnostics folder.
            builder.addReference(
                Reference(
                    builder.nodeId,
                    Identifiers.HasComponent,
                    parentNodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )

            builder.buildAndAdd()
        }
    }
}
