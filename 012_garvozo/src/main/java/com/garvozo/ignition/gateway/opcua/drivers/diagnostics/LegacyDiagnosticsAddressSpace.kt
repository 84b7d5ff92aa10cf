/*
 * Publishes a device's diagnostic values as OPC UA variable nodes. Each node reads its value from
 * the abstract getters every time its Value attribute is read. Node creation waits for the
 * lifecycle startup task, which builds children under the "[Diagnostics]" id plus a separate set
 * of "_Meta:" nodes. Subclasses supply hostname, port, state, status and connection flag. Sampling
 * for subscribed items comes from SampledAddressSpaceFragment.
 */
package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite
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

abstract class LegacyDiagnosticsAddressSpace(
    server: OpcUaServer,
    composite: AddressSpaceComposite,
    private val deviceContext: DeviceContext
) :
    SampledAddressSpaceFragment(server, composite) {

    /**
     * The composite sends a node id to this fragment only if its own nodeManager holds that id, so
     * the filter accepts nothing until the startup task has added the nodes.
     */
    private val filter: SimpleAddressSpaceFilter = SimpleAddressSpaceFilter.create { nodeManager.containsNode(it) }

    init {
        // Runs when the lifecycle starts, not at construction, so no diagnostic node exists before
        // startup.
        lifecycleManager.addStartupTask {
            // Children use this id as their prefix, e.g. "Port" becomes "[Diagnostics]/Port".
            val id = deviceContext.nodeId("[Diagnostics]")

            addDiagnosticNodes(id)
        }
    }

    override fun getFilter(): AddressSpaceFilter = filter

    /**
     * The five getters below run on every read of their nodes' Value attribute, so each returns
     * the current value rather than one captured at startup.
     */
    protected abstract fun getHostname(): String

    protected abstract fun getPort(): Int

    protected abstract fun getState(): String

    protected abstract fun getStatus(): String

    protected abstract fun getConnected(): Boolean

    private fun addDiagnosticNodes(parentNodeId: NodeId) {
        // Builds one child under parentNodeId. The data type defaults to String when a caller
        // omits it.
        fun addVariableNode(
            name: String,
            dataType: NodeId = NodeIds.String,
            getValue: (AttributeFilterContext) -> DataValue
        ) {
            UaVariableNode.build(nodeContext) {
                it.setNodeId(deviceContext.nodeId("[Diagnostics]/$name"))
                it.setBrowseName(deviceContext.qualifiedName(name))
                it.setDisplayName(LocalizedText.english(name))
                it.dataType = dataType
                // The value filter replaces any stored value. Each read calls getValue with the
                // read's context, so the node never caches a result.
                it.addAttributeFilter(AttributeFilters.getValue { p0 -> getValue(p0) })
                // An inverse HasComponent reference from child to parent records the
                // "[Diagnostics]" id as the component owner of this node.
                it.addReference(
                    Reference(
                        it.nodeId,
                        NodeIds.HasComponent,
                        parentNodeId.expanded(),
                        Reference.Direction.INVERSE
                    )
                )
                // Adding the node to the node manager is what makes the filter accept its id.
                it.buildAndAdd()
            }
        }

        // Name reads deviceContext.name directly. Port is declared Int32 to match the Int returned
        // by getPort.
        addVariableNode("Name", NodeIds.String) { DataValue(Variant(deviceContext.name)) }
        addVariableNode("Hostname", NodeIds.String) { DataValue(Variant(getHostname())) }
        addVariableNode("Port", NodeIds.Int32) { DataValue(Variant(getPort())) }
        addVariableNode("State", NodeIds.String) { DataValue(Variant(getState())) }
        addVariableNode("Status", NodeIds.String) { DataValue(Variant(getStatus())) }
        addVariableNode("Connected", NodeIds.Boolean) { DataValue(Variant(getConnected())) }


        // The "_Meta:" nodes have their own ids and carry no reference to the parent. This one
        // returns getState, the same value as the State node. Status has no "_Meta:" counterpart.
        UaVariableNode.build(nodeContext) {
            it.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Connection State"))
            it.setBrowseName(deviceContext.qualifiedName("Connection State"))
            it.setDisplayName(LocalizedText.english("Connection State"))
            it.dataType = NodeIds.String
            it.addAttributeFilter(AttributeFilters.getValue { DataValue(Variant(getState())) })
            it.buildAndAdd()
        }


        UaVariableNode.build(nodeContext) {
            it.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Device Name"))
            it.setBrowseName(deviceContext.qualifiedName("Device Name"))
            it.setDisplayName(LocalizedText.english("Device Name"))
            it.dataType = NodeIds.String
            it.addAttributeFilter(AttributeFilters.getValue { DataValue(Variant(deviceContext.name)) })
            it.buildAndAdd()
        }

        UaVariableNode.build(nodeContext) {
            it.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Hostname"))
            it.setBrowseName(deviceContext.qualifiedName("Hostname"))
            it.setDisplayName(LocalizedText.english("Hostname"))
            it.dataType = NodeIds.String
            it.addAttributeFilter(AttributeFilters.getValue { DataValue(Variant(getHostname())) })
            it.buildAndAdd()
        }


        UaVariableNode.build(nodeContext) {
            it.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Is Connected"))
            it.setBrowseName(deviceContext.qualifiedName("Is Connected"))
            it.setDisplayName(LocalizedText.english("Is Connected"))
            it.dataType = NodeIds.Boolean
            it.addAttributeFilter(AttributeFilters.getValue { DataValue(Variant(getConnected())) })
            it.buildAndAdd()
        }

        UaVariableNode.build(nodeContext) {
            it.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Port"))
            it.setBrowseName(deviceContext.qualifiedName("Port"))
            it.setDisplayName(LocalizedText.english("Port"))
            it.dataType = NodeIds.Int32
            it.addAttributeFilter(AttributeFilters.getValue { DataValue(Variant(getPort())) })
            it.buildAndAdd()
        }
    }


}
