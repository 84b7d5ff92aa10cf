/*
 * Publishes a device's connection diagnostics as variable nodes whose Value attribute is computed
 * on every read from abstract properties that a subclass provides. When the lifecycle manager runs
 * its startup task, eleven nodes are built. Six sit under the device's [Diagnostics] node and are
 * linked to it by an inverse HasComponent reference. The other five get _Meta:[Diagnostics] ids
 * and no parent reference. The filter matches only node ids that this fragment's node manager
 * holds, so it matches nothing until that task has run.
 */
package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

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

/**
 * "Read-only" address space populated with diagnostic data from somewhere else.
 */
abstract class LegacyDiagnosticsAddressSpace(
    server: OpcUaServer,
    composite: AddressSpaceComposite,
    private val deviceContext: DeviceContext
) : SampledAddressSpaceFragment(server, composite) {

    /**
     * The predicate asks the node manager at call time, so a node added later is matched from then
     * on without rebuilding the filter.
     */
    private val simpleFilter = SimpleAddressSpaceFilter.create { nodeId -> nodeManager.containsNode(nodeId) }

    override fun getFilter(): AddressSpaceFilter = simpleFilter

    init {
        // Nodes are added only when startup tasks run, not during construction. The parent passed
        // in is the device's [Diagnostics] node id.
        lifecycleManager.addStartupTask {
            addDiagnosticNodes(deviceContext.nodeId("[Diagnostics]"))
        }
    }

    /**
     * Most names are published twice, once in each node set, and both sets read the same live
     * property. For example, State and Connection State both return state, so the two always agree
     * on each read.
     */
    private fun addDiagnosticNodes(parentNodeId: NodeId) {
        addVariableNode(parentNodeId, "Name") { DataValue(Variant(deviceContext.name)) }
        addVariableNode(parentNodeId, "Hostname") { DataValue(Variant(hostname)) }
        addVariableNode(parentNodeId, "Port", Identifiers.Int32) { DataValue(Variant(port)) }
        addVariableNode(parentNodeId, "State") { DataValue(Variant(state)) }
        addVariableNode(parentNodeId, "Status") { DataValue(Variant(status)) }
        addVariableNode(parentNodeId, "Connected", Identifiers.Boolean) { DataValue(Variant(connected)) }

        // Unlike the nodes made by addVariableNode, these get no HasComponent reference. The
        // display name is the last path segment, so the id _Meta:[Diagnostics]/Connection State
        // shows as Connection State.
        UaVariableNode.build(nodeContext) {
            it.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Connection State"))
            it.setBrowseName(deviceContext.qualifiedName("Connection State"))
            it.setDisplayName(LocalizedText.english("Connection State"))
            it.setDataType(Identifiers.String)
            it.addAttributeFilter(AttributeFilters.getValue { DataValue(Variant(state)) })
            it.buildAndAdd()
        }

        UaVariableNode.build(nodeContext) {
            it.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Device Name"))
            it.setBrowseName(deviceContext.qualifiedName("Device Name"))
            it.setDisplayName(LocalizedText.english("Device Name"))
            it.setDataType(Identifiers.String)
            it.addAttributeFilter(AttributeFilters.getValue { DataValue(Variant(deviceContext.name)) })
            it.buildAndAdd()
        }

        UaVariableNode.build(nodeContext) {
            it.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Hostname"))
            it.setBrowseName(deviceContext.qualifiedName("Hostname"))
            it.setDisplayName(LocalizedText.english("Hostname"))
            it.setDataType(Identifiers.String)
            it.addAttributeFilter(AttributeFilters.getValue { DataValue(Variant(hostname)) })
            it.buildAndAdd()
        }

        UaVariableNode.build(nodeContext) {
            it.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Is Connected"))
            it.setBrowseName(deviceContext.qualifiedName("Is Connected"))
            it.setDisplayName(LocalizedText.english("Is Connected"))
            it.setDataType(Identifiers.Boolean)
            it.addAttributeFilter(AttributeFilters.getValue { DataValue(Variant(connected)) })
            it.buildAndAdd()
        }

        UaVariableNode.build(nodeContext) {
            it.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Port"))
            it.setBrowseName(deviceContext.qualifiedName("Port"))
            it.setDisplayName(LocalizedText.english("Port"))
            it.setDataType(Identifiers.Int32)
            it.addAttributeFilter(AttributeFilters.getValue { DataValue(Variant(port)) })
            it.buildAndAdd()
        }
    }

    /**
     * dataType defaults to String, so only Port (Int32) and Connected (Boolean) pass one. getValue
     * receives the filter context on each Value read, and the DataValue it returns is used as is.
     */
    private fun addVariableNode(
        parentNodeId: NodeId,
        name: String,
        dataType: NodeId = Identifiers.String,
        getValue: (AttributeFilterContext) -> DataValue
    ) {
        UaVariableNode.build(nodeContext) {
            // The id is the parent's id string plus a name suffix, so the name Port gives
            // [Diagnostics]/Port.
            it.setNodeId(deviceContext.nodeId("[Diagnostics]/$name"))
            it.setBrowseName(deviceContext.qualifiedName(name))
            it.setDisplayName(LocalizedText.english(name))
            it.setDataType(dataType)
            it.addAttributeFilter(AttributeFilters.getValue { context -> getValue(context) })
            // The reference runs from the new node to the parent in the inverse direction, which
            // makes the parent the node's HasComponent owner. The parent id is expanded because
            // Reference takes an ExpandedNodeId target.
            it.addReference(
                Reference(
                    it.nodeId,
                    Identifiers.HasComponent,
                    parentNodeId.expanded(),
                    Reference.Direction.INVERSE
                )
            )
            // buildAndAdd puts the node in the node manager, and that is what makes simpleFilter
            // match its id.
            it.buildAndAdd()
        }
    }

    /** "Short" name describing the connection state */
    protected abstract val state: String

    /**
     * Current status of the device connection. Leave empty if there is no more status to report then
     * no connection yet etc
     */
    protected abstract val status: String

    /** Flag if the device is connected to... something. */
    protected abstract val connected: Boolean

    /** Hostname of the device we're connected to. */
    protected abstract val hostname: String

    /** Connection Port of the device. */
    protected abstract val port: Int
}
