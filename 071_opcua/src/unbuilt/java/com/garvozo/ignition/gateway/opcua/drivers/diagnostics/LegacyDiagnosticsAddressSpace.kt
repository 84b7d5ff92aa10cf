/*
 * Publishes a device's connection diagnostics as OPC UA variable nodes whose values are computed
 * on each read from the subclass's abstract properties. A startup task registered in init builds
 * six nodes linked under the device's "[Diagnostics]" id, plus five repeats under
 * "_Meta:[Diagnostics]/" ids. The filter claims only nodes that the node manager holds, and
 * sampling of subscribed items comes from SampledAddressSpaceFragment.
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
 * Subclasses supply connected, status, state, hostname and port. deviceContext supplies the name
 * and turns each path string into a NodeId and browse name.
 */
abstract class LegacyDiagnosticsAddressSpace(
    server: OpcUaServer,
    composite: AddressSpaceComposite,
    private val deviceContext: DeviceContext
) : SampledAddressSpaceFragment(server, composite) {

    init {
        // Node creation waits for the lifecycle's startup rather than running in the constructor.
        // The value lambdas read the abstract properties only when a node is read.
        lifecycleManager.addStartupTask {
            addDiagnosticNodes(deviceContext.nodeId("[Diagnostics]"))
        }
    }

    /**
     * Answers true only for NodeIds already added to this fragment's node manager, so the
     * composite routes just the nodes built here to this fragment.
     */
    private val simpleFilter = SimpleAddressSpaceFilter.create {
        nodeManager.containsNode(it)
    }

    /**
     * The [AddressSpaceFilter] used by this [AddressSpaceFragment] to determine
     * whether it should be invoked for operations on a particular Node.
     */
    override fun getFilter(): AddressSpaceFilter = simpleFilter

    /**
     * Builds the current-style nodes through addVariableNode, each linked to parentNodeId, then
     * builds the legacy nodes inline.
     */
    private fun addDiagnosticNodes(parentNodeId: NodeId) {
        addVariableNode(
            parentNodeId = parentNodeId,
            name = "Name",
            dataType = Identifiers.String
        ) {
            // Each lambda runs on every Value read, so the node reflects the current property
            // without being rebuilt.
            DataValue(Variant(deviceContext.name))
        }

        addVariableNode(
            parentNodeId = parentNodeId,
            name = "Hostname",
            dataType = Identifiers.String
        ) {
            DataValue(Variant(hostname))
        }

        addVariableNode(
            parentNodeId = parentNodeId,
            name = "Port",
            dataType = Identifiers.Int32
        ) {
            // The Kotlin Int becomes an Int32 Variant, matching the data type declared for this
            // node.
            DataValue(Variant(port))
        }

        addVariableNode(
            parentNodeId = parentNodeId,
            name = "State",
            dataType = Identifiers.String
        ) {
            DataValue(Variant(state))
        }

        addVariableNode(
            parentNodeId = parentNodeId,
            name = "Status",
            dataType = Identifiers.String
        ) {
            DataValue(Variant(status))
        }

        addVariableNode(
            parentNodeId = parentNodeId,
            name = "Connected",
            dataType = Identifiers.Boolean
        ) {
            // The Boolean from connected matches the Boolean data type declared for this node.
            DataValue(Variant(connected))
        }

        // LEGACY support
        UaVariableNode.build(nodeContext) { node ->
            node.nodeId = deviceContext.nodeId("_Meta:[Diagnostics]/Connection State")
            // The legacy nodes repeat State, Name, Hostname, Connected and Port under older names.
            // Status has no legacy counterpart.
            node.browseName = deviceContext.qualifiedName("Connection State")
            node.displayName = LocalizedText.english("Connection State")
            node.dataType = Identifiers.String
            node.addAttributeFilter(
                AttributeFilters.getValue {
                    // Reads the same state property as the State node, so both report the value
                    // current at the moment of reading.
                    DataValue(Variant(state))
                }
            )
            // Unlike addVariableNode, this builder adds no HasComponent reference to parentNodeId.
            node.buildAndAdd()
        }

        UaVariableNode.build(nodeContext) { node ->
            node.nodeId = deviceContext.nodeId("_Meta:[Diagnostics]/Device Name")
            node.browseName = deviceContext.qualifiedName("Device Name")
            node.displayName = LocalizedText.english("Device Name")
            node.dataType = Identifiers.String
            node.addAttributeFilter(
                AttributeFilters.getValue {
                    DataValue(Variant(deviceContext.name))
                }
            )
            node.buildAndAdd()
        }

        UaVariableNode.build(nodeContext) { node ->
            node.nodeId = deviceContext.nodeId("_Meta:[Diagnostics]/Hostname")
            // This browse name equals that of the current-style Hostname node; only the NodeId
            // path tells the two apart.
            node.browseName = deviceContext.qualifiedName("Hostname")
            node.displayName = LocalizedText.english("Hostname")
            node.dataType = Identifiers.String
            node.addAttributeFilter(
                AttributeFilters.getValue {
                    DataValue(Variant(hostname))
                }
            )
            node.buildAndAdd()
        }

        UaVariableNode.build(nodeContext) { node ->
            node.nodeId = deviceContext.nodeId("_Meta:[Diagnostics]/Is Connected")
            node.browseName = deviceContext.qualifiedName("Is Connected")
            node.displayName = LocalizedText.english("Is Connected")
            node.dataType = Identifiers.Boolean
            node.addAttributeFilter(
                AttributeFilters.getValue {
                    DataValue(Variant(connected))
                }
            )
            node.buildAndAdd()
        }

        UaVariableNode.build(nodeContext) { node ->
            node.nodeId = deviceContext.nodeId("_Meta:[Diagnostics]/Port")
            // This browse name equals that of the current-style Port node; only the NodeId path
            // differs.
            node.browseName = deviceContext.qualifiedName("Port")
            node.displayName = LocalizedText.english("Port")
            node.dataType = Identifiers.Int32
            node.addAttributeFilter(
                AttributeFilters.getValue {
                    DataValue(Variant(port))
                }
            )
            node.buildAndAdd()
        }
    }

    /**
     * Read anew on every Value read of the matching nodes, with no caching here.
     */
    protected abstract val connected: Boolean
    protected abstract val status: String
    protected abstract val state: String

    /**
     * hostname and port each back two nodes, one current-style and one legacy.
     */
    protected abstract val hostname: String
    protected abstract val port: Int

    /**
     * dataType defaults to String. getValue becomes the node's Value filter. For example, name
     * "Port" gives the path "[Diagnostics]/Port", which is passed to deviceContext.nodeId.
     */
    private fun addVariableNode(
        parentNodeId: NodeId,
        name: String,
        dataType: NodeId = Identifiers.String,
        getValue: (AttributeFilterContext) -> DataValue
    ) {
        UaVariableNode.build(nodeContext) { node ->
            node.nodeId = deviceContext.nodeId("[Diagnostics]/$name")
            node.browseName = deviceContext.qualifiedName(name)
            node.displayName = LocalizedText.english(name)
            node.dataType = dataType
            node.addAttributeFilter(AttributeFilters.getValue(getValue))
            // The INVERSE HasComponent reference records parentNodeId as the component's parent.
            node.addReference(Reference(node.nodeId, Identifiers.HasComponent, parentNodeId.expanded(), Reference.Direction.INVERSE))
            // Once buildAndAdd puts the node in the node manager, simpleFilter also claims it.
            node.buildAndAdd()
        }
    }
}
