/*
 * Publishes a read-only [Diagnostics] group of OPC UA variable nodes for one device: name,
 * hostname, port, status text and a connected flag. The constructor registers addDiagnosticNodes
 * as a startup task, so the nodes are built when the fragment's lifecycle starts, not during
 * construction. Each node fetches its value from the device on every read through an attribute
 * filter, so a read reflects the device's state at that moment. The filter returned by getFilter
 * matches the nodes held by this fragment's node manager.
 */
package com.garvozo.ignition.drivers.mitsubishi.diagnostics;

import com.garvozo.ignition.drivers.mitsubishi.MitsubishiTcpDevice;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SampledAddressSpaceFragment;

import java.util.function.Function;

import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.AbstractNodeManager;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilterContext;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class MitsubishiDiagnosticsAddressSpace extends SampledAddressSpaceFragment {
    private final MitsubishiTcpDevice device;
    private final SimpleAddressSpaceFilter filter;
    private final NodeId diagnosticsFolderNodeId;

    public MitsubishiDiagnosticsAddressSpace(OpcUaServer server, MitsubishiTcpDevice device) {
        super(server, device);
        this.device = device;
        // The filter answers by asking the node manager whether it contains a node, so it also
        // covers the nodes the startup task adds later.
        filter = SimpleAddressSpaceFilter.create(((AbstractNodeManager) getNodeManager())::containsNode);
        diagnosticsFolderNodeId = device.getDeviceContext().nodeId("[Diagnostics]");
        getLifecycleManager().addStartupTask(this::addDiagnosticNodes);
    }

    public AddressSpaceFilter getFilter() {
        return filter;
    }

    private void addDiagnosticNodes() {
        addVariableNode(
            "Name",
            NodeIds.String,
            context -> new DataValue(new Variant(device.getDeviceContext().getName()))
        );

        addVariableNode(
            "Hostname",
            NodeIds.String,
            context -> new DataValue(new Variant(device.getDeviceConfig().connectivity().hostname()))
        );

        addVariableNode(
            "Port",
            NodeIds.Int32,
            context -> new DataValue(new Variant(device.getDeviceConfig().connectivity().port()))
        );

        addVariableNode(
            "Status",
            NodeIds.String,
            context -> new DataValue(new Variant(device.getStatus()))
        );

        // True only when the status string is exactly "Connected"; any other status, including the
        // same word in different case, gives false.
        addVariableNode(
            "Connected",
            NodeIds.Boolean,
            context -> new DataValue(new Variant(device.getStatus().equals("Connected")))
        );
    }

    /**
     * Node ids take the form [Diagnostics]/name under the device context. An inverse HasComponent
     * reference links each node to the diagnostics folder id, and getValue runs on every value
     * read.
     */
    private void addVariableNode(String name, NodeId dataType, Function<AttributeFilterContext, DataValue> getValue) {
        NodeId nodeId = device.getDeviceContext().nodeId(String.format("[Diagnostics]/%s", name));
        new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
            .setNodeId(nodeId)
            .setBrowseName(device.getDeviceContext().qualifiedName(name))
            .setDisplayName(LocalizedText.english(name))
            .setDataType(dataType)
            .addAttributeFilter(AttributeFilters.getValue(getValue))
            .addReference(new Reference(
                nodeId,
                NodeIds.HasComponent,
                diagnosticsFolderNodeId.expanded(),
                Reference.Direction.INVERSE
            ))
            .buildAndAdd();
    }
}
