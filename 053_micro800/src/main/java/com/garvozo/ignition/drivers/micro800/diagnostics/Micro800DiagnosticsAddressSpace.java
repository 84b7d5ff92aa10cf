/*
 * Publishes a Micro800 device's diagnostics as an OPC UA address-space fragment: a diagnostics
 * folder holds variables for name, hostname, port, status and connection state, and a Device
 * subfolder holds the CIP Identity Object attributes. The nodes are created by a lifecycle startup
 * task. Reads are grouped by attribute id. Value reads of identity attributes are held open and
 * completed together by one ReadIdentityObjectRequest offered to the device's request executor,
 * while every other read is answered at once from the node itself. Subscription callbacks are
 * passed to a SubscriptionModel that starts and stops with the fragment's lifecycle.
 */
package com.garvozo.ignition.drivers.micro800.diagnostics;

import com.digitalpetri.enip.cip.CipClient;
import com.google.common.collect.ImmutableMap;
import com.garvozo.ignition.drivers.micro800.Micro800Device;
import com.garvozo.ignition.drivers.micro800.cip.CipIdentityObject;
import com.garvozo.ignition.drivers.micro800.requests.ReadIdentityObjectRequest;
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.core.util.AsyncGroupMapCollate;
import org.eclipse.milo.opcua.sdk.server.AddressSpace;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.AttributeReader;
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpaceFragmentWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilterContext;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.jspecify.annotations.Nullable;

public class Micro800DiagnosticsAddressSpace extends ManagedAddressSpaceFragmentWithLifecycle {

    private final Micro800Device device;
    private final DeviceContext deviceContext;
    private final CipClient client;
    private final RequestExecutor requestExecutor;
    private final AddressSpaceFilter addressSpaceFilter;
    private final SubscriptionModel subscriptionModel;
    private final NodeId diagnosticsFolderNodeId;
    /**
     * Keys are full node ids such as "<folder identifier>/Device/VendorId". extendNodeId applied
     * to the Device folder id yields the same ids, so these keys match the variable nodes created
     * in addDiagnosticNodes and can be used to spot identity reads.
     */
    private final Map<NodeId, IdentityObjectAttribute> identityObjectAttributeMap;

    public Micro800DiagnosticsAddressSpace(OpcUaServer server, Micro800Device device) {
        super(server, device);

        this.device = device;
        deviceContext = device.getDeviceContext();
        client = device.getClient();
        requestExecutor = device.getRequestExecutor();
        // The filter claims only node ids already present in the node manager, so until onStartup
        // has added the nodes this fragment answers for nothing.
        addressSpaceFilter = SimpleAddressSpaceFilter.create(getNodeManager()::containsNode);
        subscriptionModel = new SubscriptionModel(server, this);
        // Registering the model with the lifecycle manager ties its start and stop to this
        // fragment, so it does not have to be managed separately.
        getLifecycleManager().addLifecycle(subscriptionModel);
        diagnosticsFolderNodeId = deviceContext.nodeId("[Diagnostics]");
        // Built in the constructor so the map already exists when the startup task creates the
        // Device variables from its values.
        identityObjectAttributeMap = buildIdentityObjectAttributeMap(diagnosticsFolderNodeId);

        getLifecycleManager().addStartupTask(this::onStartup);
        getLifecycleManager().addShutdownTask(this::onShutdown);
    }

    private void onStartup() {
        addDiagnosticNodes();
    }

    private void onShutdown() {

    }

    @Override
    public AddressSpaceFilter getFilter() {
        return addressSpaceFilter;
    }

    private Map<NodeId, IdentityObjectAttribute> buildIdentityObjectAttributeMap(NodeId diagnosticsFolderNodeId) {
        return new ImmutableMap.Builder<NodeId, IdentityObjectAttribute>()
            .put(
                extendNodeId(diagnosticsFolderNodeId, "Device/VendorId"),
                new IdentityObjectAttribute("VendorId", Identifiers.Int32, CipIdentityObject::vendorId)
            ).put(
                extendNodeId(diagnosticsFolderNodeId, "Device/DeviceType"),
                new IdentityObjectAttribute("DeviceType", Identifiers.Int32, CipIdentityObject::deviceType)
            ).put(
                extendNodeId(diagnosticsFolderNodeId, "Device/ProductCode"),
                new IdentityObjectAttribute("ProductCode", Identifiers.Int32, CipIdentityObject::productCode)
            ).put(
                extendNodeId(diagnosticsFolderNodeId, "Device/MajorRevision"),
                new IdentityObjectAttribute("MajorRevision", Identifiers.Int32, CipIdentityObject::majorRevision)
            ).put(
                extendNodeId(diagnosticsFolderNodeId, "Device/MinorRevision"),
                new IdentityObjectAttribute("MinorRevision", Identifiers.Int32, CipIdentityObject::minorRevision)
            ).put(
                extendNodeId(diagnosticsFolderNodeId, "Device/Status"),
                new IdentityObjectAttribute("Status", Identifiers.Int32, CipIdentityObject::status)
            ).put(
                extendNodeId(diagnosticsFolderNodeId, "Device/SerialNumber"),
                new IdentityObjectAttribute("SerialNumber", Identifiers.Int64, CipIdentityObject::serialNumber)
            ).put(
                extendNodeId(diagnosticsFolderNodeId, "Device/ProductName"),
                new IdentityObjectAttribute("ProductName", Identifiers.String, CipIdentityObject::productName)
            ).build();

    }

    /**
     * The first five variables compute their value from a filter on every read, so they reflect
     * the device's current configuration and status rather than a snapshot taken at startup.
     */
    private void addDiagnosticNodes() {
        // Some miscellaneous read-only device information
        addVariableNode(
            diagnosticsFolderNodeId,
            "Name",
            Identifiers.String,
            (context) -> new DataValue(new Variant(deviceContext.getName()))
        );
        addVariableNode(
            diagnosticsFolderNodeId,
            "Hostname",
            Identifiers.String,
            (context) -> new DataValue(new Variant(device.getDeviceConfig().connectivity().hostname()))
        );
        addVariableNode(
            diagnosticsFolderNodeId,
            "Port",
            Identifiers.Int32,
            (context) -> new DataValue(new Variant(device.getDeviceConfig().connectivity().port()))
        );
        addVariableNode(
            diagnosticsFolderNodeId,
            "Status",
            Identifiers.String,
            (context) -> new DataValue(new Variant(device.getStatus()))
        );
        // True only when the status string equals "Connected" exactly; any other status, including
        // a different letter case, reads as false.
        addVariableNode(
            diagnosticsFolderNodeId,
            "Connected",
            Identifiers.Boolean,
            (context) -> new DataValue(new Variant(device.getStatus().equals("Connected")))
        );

        // The list of CipIdentityObject fields
        var deviceFolderNodeId = addFolderNode(diagnosticsFolderNodeId, "Device").getNodeId();
        // Identity variables get no value filter, because their Value reads are intercepted in
        // readValueAttributes before AttributeReader is reached. ImmutableMap iterates in
        // insertion order, so the nodes are added in the order listed in
        // buildIdentityObjectAttributeMap.
        identityObjectAttributeMap.values().forEach(attribute -> {
            addVariableNode(deviceFolderNodeId, attribute.name(), attribute.dataType(), null);
        });
    }

    /**
     * Adds a variable node to the address space.
     * <p>
     * The new node is referenced back to <code>parentNodeId</code> with a HasComponent reference.
     * <p>
     * The attribute filter for Value is optional and used only if passed.
     *
     * @param parentNodeId the {@link NodeId} of the parent.
     * @param name         the browse name for the new node. Also used for the display name and the node id string.
     * @param dataType     the data type of the new node.
     * @param getValue     the function to invoke when the Value attribute is read.
     * @return the newly created node.
     */
    private UaVariableNode addVariableNode(
        NodeId parentNodeId,
        String name,
        NodeId dataType,
        @Nullable Function<AttributeFilterContext, DataValue> getValue
    ) {

        // With a parent identifier "X" and the name "Port", the new node id is "X/Port" in the
        // parent's namespace.
        NodeId nodeId = extendNodeId(parentNodeId, name);
        UaVariableNode.UaVariableNodeBuilder builder = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
            .setNodeId(nodeId)
            .setBrowseName(deviceContext.qualifiedName(name))
            .setDisplayName(LocalizedText.english(name))
            .setDataType(dataType)
            .addReference(new Reference(
                nodeId,
                Identifiers.HasComponent,
                parentNodeId.expanded(),
                Reference.Direction.INVERSE
            ));

        // With a null function no filter is installed, and the Value attribute is whatever the
        // builder supplies.
        if (getValue != null) {
            builder.addAttributeFilter(AttributeFilters.getValue(getValue));
        }

        return builder.buildAndAdd();
    }

    /**
     * Creates a FolderType object linked from its parent by an inverse Organizes reference; its
     * node id is built with the same extendNodeId rule as the variables.
     */
    private UaObjectNode addFolderNode(NodeId parentNodeId, String name) {
        NodeId nodeId = extendNodeId(parentNodeId, name);
        return new UaObjectNode.UaObjectNodeBuilder(getNodeContext())
            .setNodeId(nodeId)
            .setBrowseName(deviceContext.qualifiedName(name))
            .setDisplayName(new LocalizedText(name))
            .setTypeDefinition(Identifiers.FolderType)
            .addReference(new Reference(
                nodeId,
                Identifiers.Organizes,
                parentNodeId.expanded(),
                Reference.Direction.INVERSE
            )).buildAndAdd();
    }

    /**
     * Keeps the namespace index and joins the identifiers with "/". For example, "X" and "Device"
     * give "X/Device", and "X/Device" and "VendorId" give "X/Device/VendorId", which is also the
     * map key built from "Device/VendorId".
     */
    private NodeId extendNodeId(NodeId nodeId, String id) {
        var identifier = nodeId.getIdentifier() + "/" + id;
        return new NodeId(nodeId.getNamespaceIndex(), identifier);
    }

    /**
     * Splits the requested items by attribute id, runs each group through the matching reader, and
     * collates the per-group futures into a single list.
     */
    public List<DataValue> read(
        AddressSpace.ReadContext context,
        Double maxAge,
        TimestampsToReturn timestamps,
        List<ReadValueId> readValueIds
    ) {
        var future = AsyncGroupMapCollate.groupMapCollate(
            readValueIds,
            ReadValueId::getAttributeId,
            aid -> items -> {
                // Only the Value attribute can need a device round trip; every other attribute,
                // such as BrowseName or DataType, is read straight from the node.
                if (AttributeId.Value.uid().equals(aid)) {
                    return readValueAttributes(context, items, timestamps);
                } else {
                    return readNonValueAttributes(context, items, timestamps);
                }
            }
        );

        // Blocks the calling thread until every group is done, including any identity request sent
        // to the device. The interrupt flag is restored before the exception is wrapped so callers
        // further up can still see it.
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    private CompletableFuture<List<DataValue>> readValueAttributes(
        AddressSpace.ReadContext context,
        List<ReadValueId> readValueIds,
        TimestampsToReturn timestamps
    ) {
        // Nodes that are not identity object attributes are read right away with the AttributeReader. The
        // identity object attributes are left pending and collected so a single Identity Object request can
        // complete all of them.
        var readItems = readValueIds.stream()
            .map(readValueId -> {
                // Each item gets its own future. It is completed here for unknown or non-identity
                // nodes and left pending for identity attributes.
                var result = new CompletableFuture<DataValue>();
                var node = getNodeManager().get(readValueId.getNodeId());
                // Unknown nodes are completed with Bad_NodeIdUnknown at once, so an identity id
                // that was never added is not sent to the device.
                if (node == null) result.complete(new DataValue(StatusCodes.Bad_NodeIdUnknown));
                else if (!identityObjectAttributeMap.containsKey(readValueId.getNodeId())) {
                    result.complete(AttributeReader.readAttribute(
                        context,
                        node,
                        readValueId.getAttributeId(),
                        timestamps,
                        readValueId.getIndexRange(),
                        readValueId.getDataEncoding()
                    ));
                }
                return new DiagnosticReadItem(readValueId, result);
            }).toList();

        // The items still pending are exactly the identity attributes whose nodes exist in the
        // node manager.
        var identityObjectReadItems = readItems.stream()
            .filter(readItem -> !readItem.result.isDone())
            .toList();
        // The device is contacted only when at least one identity attribute was asked for, so
        // reads of the local variables alone never issue a request.
        if (!identityObjectReadItems.isEmpty()) readIdentityObject(identityObjectReadItems, timestamps);

        var futures = readItems.stream().map(DiagnosticReadItem::result).toList();
        // Joining the futures in the order of readItems keeps the results aligned with
        // readValueIds, whichever future finished first.
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
            .thenApply(v -> futures.stream().map(CompletableFuture::join).toList());

    }

    /**
     * Every attribute here comes from the node itself, so the returned future is already complete.
     */
    private CompletableFuture<List<DataValue>> readNonValueAttributes(
        AddressSpace.ReadContext context,
        List<ReadValueId> items,
        TimestampsToReturn timestamps
    ) {
        var values = items.stream()
            .map(readValueId -> {
                var node = getNodeManager().get(readValueId.getNodeId());
                if (node != null) {
                    return AttributeReader.readAttribute(
                        context,
                        node,
                        readValueId.getAttributeId(),
                        timestamps,
                        readValueId.getIndexRange(),
                        readValueId.getDataEncoding()
                    );
                } else {
                    return new DataValue(StatusCodes.Bad_NodeIdUnknown);
                }
            })
            .toList();

        return CompletableFuture.completedFuture(values);
    }

    /**
     * The completion handler is attached before the request is offered, so the future is completed
     * by the request whenever the device answers. All pending items share the one
     * CipIdentityObject result.
     */
    private void readIdentityObject(List<DiagnosticReadItem> readItems, TimestampsToReturn timestamps) {
        var readFuture = new CompletableFuture<CipIdentityObject>();
        readFuture.whenComplete((cipIdentityObject, ex) -> {
            // A null object means the request failed or produced nothing; in that case every
            // pending item is completed with BAD, so no read future is left pending by this
            // handler.
            if (cipIdentityObject != null) {
                readItems.forEach(readItem -> {
                    var nodeId = readItem.readValueId.getNodeId();
                    var attribute = identityObjectAttributeMap.get(nodeId);
                    if (attribute != null) {
                        // The attribute's function picks one field from the decoded object, for
                        // example CipIdentityObject::serialNumber for the SerialNumber node
                        // declared as Int64. Timestamps are applied for the Value attribute as the
                        // client requested.
                        var dataValue = DataValue.newValue()
                            .setValue(new Variant(attribute.getValueFunction().apply(cipIdentityObject)))
                            .setStatus(StatusCode.GOOD)
                            .applyTimestamps(AttributeId.Value, timestamps)
                            .build();

                        readItem.result().complete(dataValue);
                    } else {
                        // Reached only if a pending item's node id has no entry in the attribute
                        // map; the item still gets a result so the combined future can finish.
                        readItem.result().complete(new DataValue(StatusCodes.Bad_InternalError));
                    }
                });
            } else {
                readItems.forEach(readItem -> readItem.result().complete(new DataValue(StatusCode.BAD)));
            }
        });

        // The request carries the CIP client, the device name, whether a connection path is
        // configured, and the future it must complete with the decoded identity object.
        var request = new ReadIdentityObjectRequest(
            client,
            device.getDeviceContext().getName(),
            device.hasConnectionPath(),
            readFuture
        );
        // Queued on the device's executor rather than sent directly.
        requestExecutor.offer(request);
    }

    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        // Subscription handling is delegated entirely to the SubscriptionModel, which samples the
        // nodes through this fragment's read method.
        subscriptionModel.onDataItemsCreated(dataItems);
    }

    public void onDataItemsModified(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsModified(dataItems);
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsDeleted(dataItems);
    }

    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        subscriptionModel.onMonitoringModeChanged(monitoredItems);
    }

    /**
     * name is used for the browse name, the display name and the final segment of the node id;
     * dataType is the variable's declared type; getValueFunction extracts that attribute's value
     * from a CipIdentityObject.
     */
    private record IdentityObjectAttribute(String name, NodeId dataType, Function<CipIdentityObject, Object> getValueFunction) {}

    /**
     * Pairs one requested item with the future that receives its value, so a deferred identity
     * read can be completed later in the same position.
     */
    private record DiagnosticReadItem(ReadValueId readValueId, CompletableFuture<DataValue> result) {}
}
