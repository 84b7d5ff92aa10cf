/*
 * Publishes a Mitsubishi device as an OPC UA address space fragment and routes client reads,
 * writes and subscriptions either to the device or to locally held nodes. A startup task creates a
 * device folder and a Tags folder beneath it, and buildTagNodes then hangs folder chains and
 * variable nodes from configured tag paths under Tags, so it must run after startup. Reads, writes
 * and monitored items are split by attribute id. Value attributes become device requests through
 * the read/write optimizers and the shared request executor, while other attributes are served
 * from the node manager or synthesized for node ids that parse as device addresses.
 */
package com.garvozo.ignition.drivers.mitsubishi.opcua;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.mitsubishi.MitsubishiTcpDevice;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddress;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddressParser;
import com.garvozo.ignition.drivers.mitsubishi.diagnostics.requests.TimedAdhocRequest;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;
import com.garvozo.ignition.drivers.mitsubishi.requests.MitsubishiReadItem;
import com.garvozo.ignition.drivers.mitsubishi.requests.MitsubishiWriteItem;
import com.garvozo.ignition.drivers.mitsubishi.requests.ReadOptimizer;
import com.garvozo.ignition.drivers.mitsubishi.requests.WriteOptimizer;
import com.garvozo.ignition.drivers.mitsubishi.util.tags.Tag;
import com.garvozo.ignition.gateway.opcua.drivers.CompletableReadItem;
import com.garvozo.ignition.gateway.opcua.drivers.CompletableWriteItem;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.core.util.AsyncGroupMapCollate;
import org.eclipse.milo.opcua.sdk.server.AddressSpace;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.AttributeReader;
import org.eclipse.milo.opcua.sdk.server.AttributeWriter;
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpaceFragmentWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;

public class DeviceAddressSpace extends ManagedAddressSpaceFragmentWithLifecycle {

    private final DeviceContext deviceContext;
    private final MelsecSeries series;

    /**
     * Accepts a node id if the node manager already holds it or if it parses as a valid address
     * for the configured series, so clients can reach device memory by address without any
     * configured tag.
     */
    private final AddressSpaceFilter addressSpaceFilter;

    /**
     * Assigned only by onStartup; buildTagNodes dereferences it through buildTagPathFolderNodes,
     * so tags can be built only after startup has run.
     */
    private UaNode tagsFolderNode;

    private final RequestExecutor requestExecutor;
    private final ReadOptimizer readOptimizer;
    private final WriteOptimizer writeOptimizer;

    /**
     * Handles Value-attribute monitored items by sampling the device; the attribute model below
     * samples every other attribute through this fragment's own read method.
     */
    private final MitsubishiSubscriptionModel subscriptionModel;
    private final SubscriptionModel attributeSubscriptionModel;

    private final SamplingDiagnosticsBus samplingDiagnosticsBus;

    private final LoggerEx logger = LoggerEx.newBuilder().build(getClass());

    public DeviceAddressSpace(OpcUaServer server, MitsubishiTcpDevice device) {
        super(server, device);

        deviceContext = device.getDeviceContext();
        series = device.getDeviceConfig().deviceSettings().series();

        // Evaluated per node id on each lookup, so folders and tags added later are accepted
        // without rebuilding the filter.
        addressSpaceFilter = SimpleAddressSpaceFilter.create(nodeId ->
            getNodeManager().containsNode(nodeId) || MitsubishiAddress.isValidAddress(nodeId, series)
        );

        requestExecutor = device.getRequestExecutor();
        readOptimizer = device.getReadOptimizer();
        writeOptimizer = device.getWriteOptimizer();

        subscriptionModel = new MitsubishiSubscriptionModel(device);
        attributeSubscriptionModel = new SubscriptionModel(deviceContext.getServer(), this);

        samplingDiagnosticsBus = device.getSamplingDiagnosticsBus();

        // Folder creation is deferred to the lifecycle startup task rather than done in the
        // constructor.
        getLifecycleManager().addStartupTask(this::onStartup);
        getLifecycleManager().addShutdownTask(this::onShutdown);
    }

    /**
     * Builds the two fixed folders: the device folder, named with the device name in square
     * brackets and using the node id derived from an empty string, and the Tags folder inside it.
     * Each is linked by an inverse Organizes reference to its parent, which makes it browsable
     * from the device root and from the device folder respectively.
     */
    private void onStartup() {
        UaNode deviceFolderNode = new UaFolderNode(
            getNodeContext(),
            deviceContext.nodeId(""),
            deviceContext.qualifiedName(String.format("[%s]", deviceContext.getName())),
            new LocalizedText(String.format("[%s]", deviceContext.getName()))
        );

        deviceFolderNode.addReference(new Reference(
            deviceFolderNode.getNodeId(),
            Identifiers.Organizes,
            deviceContext.getRootNodeId().expanded(),
            Reference.Direction.INVERSE
        ));

        getNodeManager().addNode(deviceFolderNode);

        tagsFolderNode = new UaFolderNode(
            getNodeContext(),
            deviceContext.nodeId("Tags"),
            deviceContext.qualifiedName("Tags"),
            new LocalizedText("Tags")
        );

        tagsFolderNode.addReference(new Reference(
            tagsFolderNode.getNodeId(),
            Identifiers.Organizes,
            deviceFolderNode.getNodeId().expanded(),
            Reference.Direction.INVERSE
        ));

        getNodeManager().addNode(tagsFolderNode);
    }

    private void onShutdown() {
    }

    /**
     * Splits each tag path on "/" so that every component but the last becomes a folder and the
     * last becomes the tag name; for example "Line1/Motor/Speed" gives folders Line1 and Motor and
     * the name Speed. The map records the variable nodes built during this call under their
     * path-derived id, which differs from the node's own address-based id, so that a folder
     * created later at the same path can evict them.
     */
    public void buildTagNodes(List<Tag> tags) {
        Map<NodeId, UaVariableNode> nodeIdToVariableNode = new HashMap<>();

        for (Tag tag : tags) {
            String path = tag.getPath();
            String address = tag.getAddress();
            String description = tag.getDescription().orElse("");

            String[] pathComponents = path.split("/");
            // String.split drops trailing empty strings, so the length is zero only for a path
            // made entirely of slashes such as "/"; an empty path yields one empty component.
            if (pathComponents.length == 0) continue;

            String name = pathComponents[pathComponents.length - 1];

            UaNode lastFolderNodeInPath = buildTagPathFolderNodes(pathComponents, nodeIdToVariableNode);

            NodeId nodeId = extendNodeId(lastFolderNodeInPath.getNodeId(), name);
            // A folder built for an earlier tag already occupies this path, and folders win over
            // tags, so the tag is skipped.
            if (getNodeManager().containsNode(nodeId)) {
                logger.warnf("Folder node already exists at path %s. Tag node will not be built", path);
                continue;
            }

            UaVariableNode variableNode = buildVariableNode(
                lastFolderNodeInPath,
                name,
                address,
                description
            );

            // A null result means the address failed to parse; that failure has already been
            // logged, and nothing is recorded for it.
            if (variableNode != null) nodeIdToVariableNode.put(nodeId, variableNode);
        }
    }

    /**
     * Walks every component except the last and extends the node id one step per level. It reuses
     * any node the manager already holds and otherwise creates a folder organized by its parent. A
     * single-component path lives directly under Tags. When a newly created folder has the same id
     * as a tag built earlier in this batch, that tag node is detached and removed. Together with
     * the check in buildTagNodes, this means a folder/tag collision keeps the folder whichever
     * comes first.
     */
    private UaNode buildTagPathFolderNodes(String[] tagPathComponents, Map<NodeId, UaVariableNode> nodeIdToVariableNode) {
        if (tagPathComponents.length == 1) return tagsFolderNode;

        UaNode parent = tagsFolderNode;
        for (int i = 0; i < tagPathComponents.length - 1; i++) {
            String component = tagPathComponents[i];
            NodeId nodeId = extendNodeId(parent.getNodeId(), component);

            if (getNodeManager().containsNode(nodeId)) {
                parent = getNodeManager().get(nodeId);
                continue;
            }

            logger.debugf("Building folder node at %s", nodeId);

            UaNode folderNode = new UaFolderNode(
                getNodeContext(),
                nodeId,
                deviceContext.qualifiedName(component),
                new LocalizedText(component)
            );

            folderNode.addReference(new Reference(
                folderNode.getNodeId(),
                Identifiers.Organizes,
                parent.getNodeId().expanded(),
                Reference.Direction.INVERSE
            ));

            getNodeManager().addNode(folderNode);

            if (nodeIdToVariableNode.containsKey(nodeId)) {
                logger.warnf(
                    "Removing tag node %s due to collision with existing " +
                        "folder node",
                    nodeId.getIdentifier()
                );

                UaNode variableNode = nodeIdToVariableNode.get(nodeId);
                // The tag's own references, including its Organizes link to the parent folder, are
                // removed before the node itself, so nothing is left pointing at the deleted tag.
                variableNode.getReferences().forEach(variableNode::removeReference);
                getNodeManager().removeNode(variableNode);

                // Dropping the entry keeps the map limited to tag nodes that still exist.
                nodeIdToVariableNode.remove(nodeId);
            }

            parent = folderNode;
        }

        return parent;
    }

    /**
     * Parses the tag address for the configured series; on a parse failure it logs the error and
     * returns null without adding anything. The node id is derived from the address, not the tag
     * path, so reads and writes on the node reach the device through the same address parsing that
     * read and write use. The browse and display names come from the tag name.
     */
    private UaVariableNode buildVariableNode(
        UaNode parentNode,
        String tagName,
        String tagAddress,
        String tagDescription
    ) {
        logger.debugf("Building node %s under %s", tagName, parentNode.getNodeId());

        MitsubishiAddress mitsubishiAddress;
        try {
            mitsubishiAddress = MitsubishiAddressParser.parse(tagAddress, series);
        } catch (MitsubishiAddressParser.ParseException e) {
            logger.warnf("Failed to build %s @ %s: %s", tagName, tagAddress, e.getMessage());
            return null;
        }

        // Scalar addresses get null dimensions and value rank -1. Array addresses copy each
        // dimension into a UInteger with value rank 1; for example, dimensions {10} become
        // ArrayDimensions [10].
        UInteger[] arrayDimensions = (mitsubishiAddress instanceof MitsubishiAddress.Scalar) ? null :
            Arrays.stream(((MitsubishiAddress.Array) mitsubishiAddress).getDimensions())
                .mapToObj(UInteger::valueOf).toArray(UInteger[]::new);

        int valueRank = (mitsubishiAddress instanceof MitsubishiAddress.Scalar) ? -1 : 1;

        UaVariableNode variableNode = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
            .setNodeId(deviceContext.nodeId(tagAddress))
            .setBrowseName(deviceContext.qualifiedName(tagName))
            .setDisplayName(new LocalizedText(tagName))
            .setDescription(new LocalizedText(tagDescription))
            .setAccessLevel(AccessLevel.READ_WRITE)
            .setUserAccessLevel(AccessLevel.READ_WRITE)
            .setDataType(mitsubishiAddress.getDataType().toOpcUaDataType().getNodeId())
            .setArrayDimensions(arrayDimensions)
            .setValueRank(valueRank)
            .build();

        variableNode.addReference(new Reference(
            variableNode.getNodeId(),
            Identifiers.Organizes,
            parentNode.getNodeId().expanded(),
            Reference.Direction.INVERSE
        ));

        getNodeManager().addNode(variableNode);

        return variableNode;
    }

    /**
     * Keeps the namespace index and appends "." plus the component to the identifier's string
     * form. For example, an identifier ending in "Tags" extended by "Line1" ends in "Tags.Line1".
     */
    private NodeId extendNodeId(NodeId nodeId, String id) {
        return new NodeId(
            nodeId.getNamespaceIndex(),
            nodeId.getIdentifier() + "." + id
        );
    }

    public AddressSpaceFilter getFilter() {
        return addressSpaceFilter;
    }

    /**
     * Groups the requested ids by attribute id and hands each group to the matching reader;
     * groupMapCollate puts the results back in the original request order. The calling thread
     * blocks until every group completes, and the Value group waits for device responses.
     */
    @Override
    public List<DataValue> read(
        AddressSpace.ReadContext context,
        Double maxAge,
        TimestampsToReturn timestamps,
        List<ReadValueId> readValueIds
    ) {
        CompletableFuture<List<DataValue>> future =
            AsyncGroupMapCollate.groupMapCollate(
                readValueIds,
                readValueId -> readValueId.getAttributeId(),
                aid -> items -> {
                    if (AttributeId.Value.uid().equals(aid)) {
                        return readValueAttributes(items, timestamps);
                    } else {
                        return readNonValueAttributes(context, items, timestamps);
                    }
                }
            );

        try {
            return future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that future.get cleared, so callers higher up can still
            // see the interruption.
            Thread.currentThread().interrupt();
            DataValue value = new DataValue(new StatusCode(StatusCodes.Bad_UnexpectedError));
            return Collections.nCopies(readValueIds.size(), value);
        } catch (ExecutionException e) {
            DataValue value = new DataValue(new StatusCode(StatusCodes.Bad_UnexpectedError));
            return Collections.nCopies(readValueIds.size(), value);
        }
    }

    /**
     * Turns each node id into a read item; ids that do not parse carry a null address. The
     * optimizer combines the items into device requests, and each request is wrapped so its timing
     * is reported to the diagnostics bus. Results are read back from the items, not from the
     * requests, so the output list lines up one-to-one with readValueIds.
     */
    private CompletableFuture<List<DataValue>> readValueAttributes(List<ReadValueId> readValueIds, TimestampsToReturn timestamps) {
        List<MitsubishiReadItem> readItems = readValueIds.stream()
            .map(readValueId -> {
                MitsubishiAddress address = MitsubishiAddress.parse(readValueId.getNodeId(), series).orElse(null);
                return new MitsubishiReadItem(readValueId, address);
            })
            .collect(Collectors.toList());

        List<AsyncRequest> requests = readOptimizer.optimize(readItems)
            .stream()
            .map(request -> new TimedAdhocRequest(request, samplingDiagnosticsBus))
            .collect(Collectors.toList());

        requests.forEach(requestExecutor::offer);

        List<CompletableFuture<CompletableReadItem.ReadResult<Object>>> futures = readItems.stream()
            .map(CompletableReadItem::getResultFuture)
            .collect(Collectors.toList());

        // The joins below run only after allOf completes, so none of them blocks.
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));

        return allFutures.thenApply(__ ->
            futures.stream()
                .map(CompletableFuture::join)
                .map(result -> {
                    // Successful reads get timestamps applied according to the requested
                    // TimestampsToReturn; failed reads become a DataValue holding only the error
                    // status.
                    if (result instanceof CompletableReadItem.ReadResult.Success<Object> success) {
                        return DataValue.newValue()
                            .setValue(new Variant(success.getValue()))
                            .applyTimestamps(AttributeId.Value, timestamps)
                            .build();
                    } else {
                        CompletableReadItem.ReadResult.Failure failure = (CompletableReadItem.ReadResult.Failure) result;
                        return new DataValue(failure.getError());
                    }
                }).collect(Collectors.toList())
        );
    }

    /**
     * Nodes held by the node manager are read through Milo's AttributeReader. Other ids are
     * treated as bare device addresses. No device I/O happens, so the future is already complete
     * when it is returned.
     */
    private CompletableFuture<List<DataValue>> readNonValueAttributes(AddressSpace.ReadContext context, List<ReadValueId> readValueIds, TimestampsToReturn timestamps) {
        List<DataValue> values = readValueIds.stream()
            .map(readValueId -> {
                UaNode node = getNodeManager().get(readValueId.getNodeId());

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
                    return readVirtualNodeAttribute(readValueId, timestamps);
                }
            }).collect(Collectors.toList());

        return CompletableFuture.completedFuture(values);
    }

    /**
     * Synthesizes attributes for an address that has no configured node, using the same data type,
     * value rank, dimensions and access levels that buildVariableNode gives configured tags, but
     * naming it by the address's parseable string. An unknown numeric attribute id, or any
     * attribute outside the listed ones, yields Bad_AttributeIdInvalid. An id that does not parse
     * yields Bad_InternalError via the thrown UaException.
     */
    private DataValue readVirtualNodeAttribute(ReadValueId readValueId, TimestampsToReturn timestamps) {
        return AttributeId.from(readValueId.getAttributeId())
            .map(attributeId -> {
                try {
                    MitsubishiAddress address = MitsubishiAddress.parse(readValueId.getNodeId(), series)
                        .orElseThrow(() -> new UaException(StatusCodes.Bad_InternalError));

                    Object value;
                    switch (attributeId) {
                        case NodeId -> value = readValueId.getNodeId();
                        case NodeClass -> value = NodeClass.Variable;
                        case BrowseName -> value = deviceContext.qualifiedName(address.toParseableString());
                        case DisplayName -> value = LocalizedText.english(address.toParseableString());
                        case Description -> value = LocalizedText.NULL_VALUE;
                        // A write mask of zero marks none of the node's attributes as writable,
                        // which matches writeNonValueAttributes rejecting writes to nodes it does
                        // not hold.
                        case WriteMask, UserWriteMask -> value = Unsigned.uint(0);
                        case DataType -> value = address.getDataType().toOpcUaDataType().getNodeId();
                        case ValueRank -> value = (address instanceof MitsubishiAddress.Scalar) ? -1 : 1;
                        case ArrayDimensions -> value = (address instanceof MitsubishiAddress.Scalar) ? null :
                            Arrays.stream(((MitsubishiAddress.Array) address).getDimensions())
                                .mapToObj(UInteger::valueOf).toArray(UInteger[]::new);
                        case AccessLevel, UserAccessLevel -> value = AccessLevel.toValue(AccessLevel.READ_WRITE);
                        case MinimumSamplingInterval -> value = getServer().getConfig().getLimits().getMinSupportedSampleRate();
                        case Historizing -> value = false;
                        // Value never reaches this switch, because read sends Value to
                        // readValueAttributes; the remaining attributes, such as EventNotifier,
                        // are reported as invalid for these nodes.
                        default -> {
                            return new DataValue(new StatusCode(StatusCodes.Bad_AttributeIdInvalid));
                        }
                    }

                    return DataValue.newValue()
                        .setValue(new Variant(value))
                        .setStatus(StatusCode.GOOD)
                        .applyTimestamps(attributeId, timestamps)
                        .build();
                } catch (UaException e) {
                    return new DataValue(e.getStatusCode());
                }
            }).orElse(new DataValue(new StatusCode(StatusCodes.Bad_AttributeIdInvalid)));
    }

    /**
     * Uses the same split as read: Value writes go to the device and all other attributes go to
     * the node manager. Results are collated back into request order, and a failure or interrupt
     * turns every entry into Bad_UnexpectedError.
     */
    @Override
    public List<StatusCode> write(AddressSpace.WriteContext context, List<WriteValue> writeValues) {
        CompletableFuture<List<StatusCode>> future =
            AsyncGroupMapCollate.groupMapCollate(
                writeValues,
                writeValue -> writeValue.getAttributeId(),
                aid -> items -> {
                    if (AttributeId.Value.uid().equals(aid)) {
                       return writeValueAttributes(items);
                    } else {
                        return writeNonValueAttributes(context, items);
                    }
                }
            );

        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Collections.nCopies(writeValues.size(), new StatusCode(StatusCodes.Bad_UnexpectedError));
        } catch (ExecutionException e) {
            return Collections.nCopies(writeValues.size(), new StatusCode(StatusCodes.Bad_UnexpectedError));
        }
    }

    /**
     * Rejects writes that carry an index range by marking them Bad_NotSupported and leaving them
     * out of the optimizer. Statuses are still gathered from every write item, including the
     * rejected ones and those with unparseable addresses, so the returned list has one status per
     * WriteValue in the original order.
     */
    private CompletableFuture<List<StatusCode>> writeValueAttributes(List<WriteValue> writeValues) {
        List<MitsubishiWriteItem> writeItems = writeValues.stream()
            .map(writeValue -> {
                MitsubishiAddress address = MitsubishiAddress.parse(writeValue.getNodeId(), series).orElse(null);
                return new MitsubishiWriteItem(writeValue, address);
            })
            .collect(Collectors.toList());

        // Writes with an index range are not supported
        List<MitsubishiWriteItem> validWriteItems = writeItems.stream()
            .filter(writeItem -> {
                String indexRange = writeItem.getWriteValue().getIndexRange();
                if (indexRange == null || indexRange.isEmpty()) {
                    return true;
                } else {
                    writeItem.setStatus(new StatusCode(StatusCodes.Bad_NotSupported));
                    return false;
                }
            })
            .collect(Collectors.toList());

        List<AsyncRequest> requests = writeOptimizer.optimize(validWriteItems)
            .stream()
            .map(request -> new TimedAdhocRequest(request, samplingDiagnosticsBus))
            .collect(Collectors.toList());

        requests.forEach(requestExecutor::offer);

        List<CompletableFuture<StatusCode>> futures = writeItems.stream()
            .map(CompletableWriteItem::getResultFuture)
            .collect(Collectors.toList());

        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));

        return allFutures.thenApply(__ ->
            futures.stream()
                .map(CompletableFuture::join)
                .collect(Collectors.toList())
        );
    }

    /**
     * Only nodes held by the node manager can have non-Value attributes written; a bare device
     * address, which has no node, gets Bad_NodeIdUnknown.
     */
    private CompletableFuture<List<StatusCode>> writeNonValueAttributes(AddressSpace.WriteContext context, List<WriteValue> writeValues) {
        List<StatusCode> statusCodes = writeValues.stream()
            .map(writeValue -> {
                UaNode node = getNodeManager().get(writeValue.getNodeId());
                if (node != null) {
                    return AttributeWriter.writeAttribute(
                        context,
                        node,
                        writeValue.getAttributeId(),
                        writeValue.getValue(),
                        writeValue.getIndexRange()
                    );
                } else {
                    return new StatusCode(StatusCodes.Bad_NodeIdUnknown);
                }
            }).collect(Collectors.toList());

        return CompletableFuture.completedFuture(statusCodes);
    }

    /**
     * All four monitored-item callbacks share the same split: the Value items go to the device
     * sampler and everything else goes to Milo's attribute model.
     */
    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        consumeByAttributeId(dataItems, subscriptionModel::onDataItemsCreated, attributeSubscriptionModel::onDataItemsCreated);
    }

    @Override
    public void onDataItemsModified(List<DataItem> dataItems) {
        consumeByAttributeId(dataItems, subscriptionModel::onDataItemsModified, attributeSubscriptionModel::onDataItemsModified);
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> dataItems) {
        consumeByAttributeId(dataItems, subscriptionModel::onDataItemsDeleted, attributeSubscriptionModel::onDataItemsDeleted);
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        consumeByAttributeId(monitoredItems, subscriptionModel::onMonitoringModeChanged, attributeSubscriptionModel::onMonitoringModeChanged);
    }

    // Value-attribute items go to the device subscription model, all others to the attribute model
    private <T extends MonitoredItem> void consumeByAttributeId(
        List<T> items,
        Consumer<List<T>> valueAttributeConsumer,
        Consumer<List<T>> nonValueAttributeConsumer
    ) {
        // partitioningBy always creates both the true and false keys, so both lookups below return
        // a list, possibly empty, and never null.
        Map<Boolean, List<T>> attributePartitions = items.stream()
            .collect(
                Collectors.partitioningBy(item ->
                    item.getReadValueId().getAttributeId().equals(AttributeId.Value.uid())
                )
            );

        List<T> valueAttributeItems = attributePartitions.get(true);
        List<T> nonValueAttributeItems = attributePartitions.get(false);

        // Each consumer is skipped when its partition is empty, so a model is never called with an
        // empty list.
        if (!valueAttributeItems.isEmpty()) {
            valueAttributeConsumer.accept(valueAttributeItems);
        }

        if (!nonValueAttributeItems.isEmpty()) {
            nonValueAttributeConsumer.accept(nonValueAttributeItems);
        }
    }
}
