/*
 * Builds a diagnostics branch in the OPC UA address space for one Siemens device. It creates a
 * device folder under the device context's root, a "[Diagnostics]" folder under that, and variable
 * nodes whose values are computed from the device, its config and its client each time they are
 * read. Two startup tasks are registered in the constructor: the first adds the nodes, and the
 * second passes already existing subscription data items to onDataItemsCreated. The second task
 * only keeps items that this fragment's filter accepts, and that filter checks whether this
 * fragment's node manager contains the node, so its result depends on the nodes having been added.
 */
package com.garvozo.ignition.drivers.siemens.opcua;

import com.garvozo.ignition.drivers.siemens.SiemensDevice;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SampledAddressSpaceFragment;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;

import java.util.List;
import java.util.function.Function;

import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilterContext;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class DiagnosticsAddressSpace extends SampledAddressSpaceFragment {
    /**
     * Used as both the browse name and the node-id path of the diagnostics folder; variable ids
     * extend it, e.g. "Port" becomes "[Diagnostics]/Port".
     */
    public static final String DIAGNOSTICS = "[Diagnostics]";

    /**
     * getNodeManager() is evaluated once here, after the superclass constructor has run.
     * Membership is then checked on every request, so nodes added later become visible to the
     * filter.
     */
    private final AddressSpaceFilter filter =
            SimpleAddressSpaceFilter.create(getNodeManager()::containsNode);

    private final SiemensDevice device;
    private final NodeId diagnosticsFolderNodeId;

    public DiagnosticsAddressSpace(SiemensDevice device) {
        super(device.getDeviceContext().getServer(), device);
        this.device = device;
        // Computed once and shared by the folder node and by each variable's inverse HasComponent
        // reference, so they all resolve to the same id.
        this.diagnosticsFolderNodeId = this.device.getDeviceContext().nodeId(DIAGNOSTICS);

        // Registered before the data-item task, because that task's filter only matches node ids
        // already in the node manager.
        getLifecycleManager().addStartupTask(this::addDiagnosticNodes);
        getLifecycleManager().addStartupTask(() -> {
            // Manually fire "onDataItemsCreated" for the existing data items that belong to
            // this address space instead of attaching a SubscriptionModel instance.
            List<DataItem> items = device.getDeviceContext()
                                         .getSubscriptionModel()
                                         .getDataItems(device.getDeviceContext().getName())
                                         .stream()
                                         .filter(item -> getFilter()
                                                 .filterOnCreateDataItem(
                                                         device.getDeviceContext().getServer(),
                                                         item.getReadValueId()
                                                 ))
                                         .toList();

            // Items are narrowed first by device name and then by this fragment's filter, so only
            // diagnostics items reach this call.
            onDataItemsCreated(items);
        });
    }

    public AddressSpaceFilter getFilter() {
        return filter;
    }

    private void addDiagnosticNodes() {
        // we have to add the devicename folder in order to add the diagnostics folder
        var deviceNode = UaObjectNode.build(getNodeContext(), b -> {
            DeviceContext ctx = device.getDeviceContext();

            b.setNodeId(ctx.nodeId(""));
            // The browse name wraps the device name in brackets, while the display name does not;
            // e.g. "PLC1" gives the browse name "[PLC1]" and the display name "PLC1".
            b.setBrowseName(ctx.qualifiedName("[%s]".formatted(ctx.getName())));
            b.setDisplayName(LocalizedText.english(ctx.getName()));
            b.setTypeDefinition(NodeIds.FolderType);

            // An inverse Organizes reference makes the context's root node organize this folder,
            // so browsing from the root reaches the device folder.
            b.addReference(new Reference(
                    b.getNodeId(),
                    NodeIds.Organizes,
                    ctx.getRootNodeId().expanded(),
                    Reference.Direction.INVERSE
            ));

            return b.buildAndAdd();
        });
        // now that we have the root node we can add the diagnostic folder
        UaObjectNode.build(getNodeContext(), b -> {
            DeviceContext ctx = device.getDeviceContext();

            b.setNodeId(diagnosticsFolderNodeId);
            b.setBrowseName(ctx.qualifiedName(DIAGNOSTICS));
            b.setDisplayName(LocalizedText.english(DIAGNOSTICS));
            b.setTypeDefinition(NodeIds.FolderType);

            // The diagnostics folder hangs off the device folder through deviceNode's id, which is
            // why the device folder is built first and kept in a variable.
            b.addReference(new Reference(
                    b.getNodeId(),
                    NodeIds.Organizes,
                    deviceNode.getNodeId().expanded(),
                    Reference.Direction.INVERSE
            ));

            return b.buildAndAdd();
        });

        // Each value lambda ignores its context argument and reads live device state on every
        // read, so the values are never cached.
        addVariableNode("Name", NodeIds.String,  ctx -> new DataValue(new Variant((device.getDeviceContext().getName()))));
        addVariableNode("Hostname", NodeIds.String, ctx -> new DataValue(new Variant((device.getSiemensDeviceConfig().connectivity().hostname()))));
        addVariableNode("Port", NodeIds.Int32, ctx -> new DataValue(new Variant((device.getSiemensDeviceConfig().connectivity().port()))));
        addVariableNode("Status", NodeIds.String, ctx -> new DataValue(new Variant(device.getStatus())));
        // True only when the client status string equals "Connected" exactly; any other status
        // gives false. Unlike MLFB, an exception thrown here is not caught.
        addVariableNode("Connected", NodeIds.Boolean, ctx -> new DataValue(
                new Variant(device.getClient().getStatus().equals("Connected"))));
        // The MLFB is requested only while the client reports "Connected"; otherwise the read
        // returns Bad_NotConnected. Any exception from the status check or from getMlfb becomes
        // Bad_UnexpectedError instead of propagating to the reader.
        addVariableNode("MLFB", NodeIds.String, ctx -> {
            try {
                if (device.getClient().getStatus().equals("Connected")) {
                   return new DataValue(Variant.ofString(device.getClient().getMlfb()));
                }
                else {
                   return new DataValue(StatusCodes.Bad_NotConnected);
                }
            } catch (Exception e) {
                return new DataValue(StatusCodes.Bad_UnexpectedError);
            }

        });
    }

    /**
     * Adds one diagnostics variable under the diagnostics folder; the node id, browse name and
     * display name all derive from name.
     */
    private void addVariableNode(
            String name,
            NodeId dataTypeId,
            Function<AttributeFilterContext, DataValue> getValue) {

        NodeId nodeId = device
                .getDeviceContext()
                .nodeId(DIAGNOSTICS + "/%s".formatted(name));

        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(nodeId);
            b.setBrowseName(device.getDeviceContext().qualifiedName(name));
            b.setDisplayName(LocalizedText.english(name));
            b.setDataType(dataTypeId);

            // The Value attribute is served by getValue on every read rather than from a stored
            // value.
            b.addAttributeFilter(AttributeFilters.getValue(getValue));

            // An inverse HasComponent reference makes the diagnostics folder the parent of this
            // variable.
            b.addReference(new Reference(
                    nodeId,
                    NodeIds.HasComponent,
                    diagnosticsFolderNodeId.expanded(),
                    Reference.Direction.INVERSE
            ));

            return b.buildAndAdd();
        });
    }
}
