/*
 * Publishes a "[Diagnostics]" folder under the device's node, holding five variables (name,
 * hostname, port, status, connected) whose values are computed from the device each time they are
 * read. Two startup tasks are registered in order. The first adds the folder and variables to the
 * node manager. The second takes the subscription model's existing data items for this device,
 * keeps those the filter accepts, and passes them to onDataItemsCreated for sampling. Because the
 * filter only accepts node ids the node manager holds, that second task matches only once the
 * nodes exist.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua.diagnostics

import com.garvozo.ignition.drivers.dnp3.v2.Dnp3Device
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SampledAddressSpaceFragment
import io.stepfunc.dnp3.ClientState
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilterContext
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned

/**
 * Address space fragment that shows generic diagnostics for a device.
 */
class GenericDiagnosticsAddressSpace(private val device: Dnp3Device) :
    SampledAddressSpaceFragment(device.context.server, device) {

    /**
     * Claims only node ids present in this fragment's own node manager, so requests for other
     * nodes are left to other fragments.
     */
    private val filter =
        SimpleAddressSpaceFilter.create { nodeId ->
            nodeManager.containsNode(nodeId)
        }

    init {
        lifecycleManager.addStartupTask {
            val diagnosticsFolder =
                UaFolderNode(
                    nodeContext,
                    device.context.nodeId("[Diagnostics]"),
                    device.context.qualifiedName("[Diagnostics]"),
                    LocalizedText("[Diagnostics]"),
                )
            // An INVERSE Organizes reference from the folder to the device node makes the folder
            // show up as a child when browsing the device node.
            diagnosticsFolder.addReference(
                Reference(
                    diagnosticsFolder.nodeId,
                    NodeIds.Organizes,
                    device.context.deviceNodeId.expanded(),
                    Reference.Direction.INVERSE,
                ),
            )
            nodeManager.addNode(diagnosticsFolder)

            addDiagnosticNodes(diagnosticsFolder.nodeId)
        }

        lifecycleManager.addStartupTask {
            // Picks up data items that clients created before this fragment started, keeping only
            // those whose readValueId targets one of the nodes just added.
            onDataItemsCreated(
                device.context.subscriptionModel.getDataItems(device.context.name)
                    .filter { filter.filterOnCreateDataItem(device.context.server, it.readValueId) }
                    .toMutableList(),
            )
        }
    }

    override fun getFilter(): AddressSpaceFilter {
        return filter
    }

    private fun addDiagnosticNodes(parentNodeId: NodeId) {
        addVariableNode(parentNodeId, "Name", NodeIds.String) {
            DataValue(Variant(device.context.name))
        }

        addVariableNode(parentNodeId, "Hostname", NodeIds.String) {
            DataValue(Variant(device.config.connectivity.hostname))
        }

        addVariableNode(parentNodeId, "Port", NodeIds.UInt16) {
            // The port is masked to 16 bits to fit UInt16: 20000 stays 20000, while 70000 would
            // become 4464.
            DataValue(Variant(Unsigned.ushort(device.config.connectivity.port.toInt() and 0xFFFF)))
        }

        addVariableNode(parentNodeId, "Status", NodeIds.String) {
            DataValue(Variant(device.status))
        }

        addVariableNode(parentNodeId, "Connected", NodeIds.Boolean) {
            // Reads true only for ClientState.CONNECTED; every other client state reads false.
            DataValue(Variant(device.clientState == ClientState.CONNECTED))
        }
    }

    /**
     * Creates a variable whose value is not stored: getValue runs through an attribute filter on
     * each read, so reads always reflect current device state.
     */
    private fun addVariableNode(
        parentNodeId: NodeId,
        name: String,
        dataType: NodeId,
        getValue: (AttributeFilterContext) -> DataValue,
    ) {
        UaVariableNode.build(nodeContext) {
            // The node id is namespaced under the folder path, e.g. "[Diagnostics]/Port", while
            // the browse name is just "Port".
            it.nodeId = device.context.nodeId("[Diagnostics]/$name")
            it.browseName = device.context.qualifiedName(name)
            it.displayName = LocalizedText.english(name)
            it.dataType = dataType

            it.addAttributeFilter(AttributeFilters.getValue { ctx -> getValue(ctx) })

            // An INVERSE HasComponent reference ties the variable to the diagnostics folder passed
            // in as parentNodeId.
            it.addReference(
                Reference(
                    it.nodeId,
                    NodeIds.HasComponent,
                    parentNodeId.expanded(),
                    Reference.Direction.INVERSE,
                ),
            )

            it.buildAndAdd()
        }
    }
}
