package com.garvozo.ignition.drivers.mitsubishi.opcua;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.mitsubishi.MitsubishiTcpDevice;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddress;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddressParser;
import com.garvozo.ignition.drivers.mitsubishi.diagnostics.requests.TimedAdhocRequest;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;
import com.garvozo.ignition.drivers.mitsubishi.requests.MitsubishiFailedReadItem;
import com.garvozo.ignition.drivers.mitsubishi.requests.MitsubishiFailedWriteItem;
import com.garvozo.ignition.drivers.mitsubishi.requests.MitsubishiReadItem;
import com.garvozo.ignition.drivers.mitsubishi.requests.MitsubishiWriteItem;
import com.garvozo.ignition.drivers.mitsubishi.requests.ReadOptimizer;
import com.garvozo.ignition.drivers.mitsubishi.requests.WriteOptimizer;
import com.garvozo.ignition.drivers.mitsubishi.util.tags.Tag;
import com.garvozo.ignition.gateway.opcua.drivers.CompletableReadItem;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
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

/**
 * {@link org.eclipse.milo.opcua.sdk.server.AddressSpace} implementation for a {@link MitsubishiTcpDevice}.
 */
public class DeviceAddressSpace extends ManagedAddressSpaceFragmentWithLifecycle {

    private final DeviceContext deviceContext;
    private final MelsecSeries series;
    private final AddressSpaceFilter addressSpaceFilter;
    private UaNode tagsFolderNode;
    private final RequestExecutor requestExecutor;
    private final ReadOptimizer readOptimizer;
    private final WriteOptimizer writeOptimizer;
    private final MitsubishiSubscriptionModel subscriptionModel;
    private final SubscriptionModel attributeSubscriptionModel;
    private final SamplingDiagnosticsBus samplingDiagnosticsBus;

    private final LoggerEx logger = LoggerEx.newBuilder().build(getClass());

    public DeviceAddressSpace(OpcUaServer server, MitsubishiTcpDevice device) {
        super(server, device);
        this.deviceContext = device.getDeviceContext();
        this.series = device.getDeviceConfig().deviceSettings().series();
        // Node ids that are not in the node manager are still accepted when they parse as a device
        // address for this series. Those "virtual" nodes are served by the read/write paths
        // without existing as nodes.
        this.addressSpaceFilter = SimpleAddressSpaceFilter.create(nodeId ->
            getNodeManager().containsNode(nodeId) || MitsubishiAddress.isValidAddress(nodeId, series));
        this.requestExecutor = device.getRequestExecutor();
        this.readOptimizer = device.getReadOptimizer();
        this.writeOptimizer = device.getWriteOptimizer();
        this.subscriptionModel = new MitsubishiSubscriptionModel(device);
        // Non-value monitored items are sampled through the standard SubscriptionModel against
        // this address space. Value items go to the device-specific model.
        this.attributeSubscriptionModel = new SubscriptionModel(deviceContext.getServer(), this);
        this.samplingDiagnosticsBus = device.getSamplingDiagnosticsBus();

        getLifecycleManager().addStartupTask(this::onStartup);
        getLifecycleManager().addShutdownTask(this::onShutdown);
    }

    /**
     * Startup builds the device folder and the Tags folder. buildTagNodes needs tagsFolderNode, so
     * it must run after startup.
     */
    private void onStartup() {
        // Device folder is inserted under the device context's root node.
        UaNode deviceFolderNode = new UaFolderNode(
            getNodeContext(),
            deviceContext.nodeId(""),
            deviceContext.qualifiedName("[" + deviceContext.getName() + "]"),
            new LocalizedText("[" + deviceContext.getName() + "]")
        );
        // An inverse Organizes reference to the device root links this folder into the server's
        // browse tree.
        deviceFolderNode.addReference(new Reference(
            deviceFolderNode.getNodeId(),
            Identifiers.Organizes,
            deviceContext.getRootNodeId().expanded(),
            Reference.Direction.INVERSE
        ));
        getNodeManager().addNode(deviceFolderNode);

        // All tags are inserted under this.
        tagsFolderNode = new UaFolderNode(
            getNodeContext(),
            deviceContext.nodeId("Tags"),
            deviceContext.qualifiedName("Tags"),
            new LocalizedText("Tags")
        );
        // Tags hangs beneath the device folder, so its browse path is [name]/Tags.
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
     * Build the tag nodes contained in this address space.
     *
     * @param tags the list of {@link Tag}s to build nodes for.
     */
    public void buildTagNodes(List<Tag> tags) {
        // Map variable nodes and their corresponding nodeIds for tracking collisions.
        Map<NodeId, UaVariableNode> nodeIdToVariableNode = new HashMap<>();

        for (Tag tag : tags) {
            String path = tag.getPath();
            String address = tag.getAddress();
            String description = tag.getDescription().orElse("");

            // Splitting on "/" drops trailing empty strings, so a path of only slashes gives zero
            // components and is skipped. Leading or doubled slashes still produce empty folder
            // names.
            String[] pathComponents = path.split("/");
            if (pathComponents.length == 0) {
                continue;
            }

            // End of path components reserved for the Tag name.
            String name = pathComponents[pathComponents.length - 1];
            UaNode lastFolderNodeInPath = buildTagPathFolderNodes(pathComponents, nodeIdToVariableNode);
            // This is the path-based id used only to detect collisions. The variable node itself
            // is keyed by its address in buildVariableNode.
            NodeId nodeId = extendNodeId(lastFolderNodeInPath.getNodeId(), name);

            // If a folder was already built at this path, the tag is skipped rather than replacing
            // the folder.
            if (!getNodeManager().containsNode(nodeId)) {
                UaVariableNode variableNode =
                    buildVariableNode(lastFolderNodeInPath, name, address, description);

                // Cache built node ids and variable nodes for collision handling.
                if (variableNode != null) {
                    nodeIdToVariableNode.put(nodeId, variableNode);
                }
            } else {
                logger.warnf("Folder node already exists at path %s. Tag node will not be built", path);
            }
        }
    }

    /**
     * Build folder nodes for the given tag path components, starting from the {@link #tagsFolderNode}
     * and traversing down the tree.
     *
     * @param tagPathComponents    the tag path components (delimited by forward slash).
     * @param nodeIdToVariableNode a map relating NodeIds and variable nodes for handling collisions.
     * @return the final folder node built from the tag components (to become the parent node of
     * a tag node if it does not exist).
     */
    private UaNode buildTagPathFolderNodes(String[] tagPathComponents, Map<NodeId, UaVariableNode> nodeIdToVariableNode) {
        // A bare name with no folders attaches directly under Tags.
        if (tagPathComponents.length == 1) {
            return tagsFolderNode;
        }

        UaNode parent = tagsFolderNode;
        // The last component is the tag name, so it is skipped.
        for (int i = 0; i < (tagPathComponents.length - 1); i++) {
            String component = tagPathComponents[i];
            NodeId nodeId = extendNodeId(parent.getNodeId(), component);
            if (!getNodeManager().containsNode(nodeId)) {
                logger.debugf("Building folder node at %s", nodeId);
                UaNode folderNode = new UaFolderNode(getNodeContext(), nodeId,
                    deviceContext.qualifiedName(component), new LocalizedText(component));

                folderNode.addReference(new Reference(
                    folderNode.getNodeId(),
                    Identifiers.Organizes,
                    parent.getNodeId().expanded(),
                    Reference.Direction.INVERSE
                ));
                getNodeManager().addNode(folderNode);

                // Check if a tag node has been built for this nodeId.
                // If so, remove it, as the folder node will supplant the tag node.
                if (nodeIdToVariableNode.containsKey(nodeId)) {
                    logger.warnf("Removing tag node %s due to collision with existing folder node",
                        nodeId.getIdentifier());
                    UaVariableNode variableNode = nodeIdToVariableNode.get(nodeId);
                    // References are dropped before removing the node. Otherwise the parent would
                    // keep an Organizes link to a node that no longer exists.
                    variableNode.getReferences().forEach(variableNode::removeReference);
                    getNodeManager().removeNode(variableNode);
                    nodeIdToVariableNode.remove(nodeId);
                }
            }
            // Re-fetching covers a folder that already existed and was built by an earlier tag, so
            // later components attach to the stored node.
            parent = getNodeManager().get(nodeId);
        }

        return parent;
    }

    /**
     * Builds and attaches a variable node under the provided parent {@link UaNode}.
     *
     * @param parentNode     the parent node to attach the variable node to.
     * @param tagName        the tag name.
     * @param tagAddress     the tag address.
     * @param tagDescription the tag description.
     * @return the variable node built from the tag, or null if the address could not be parsed.
     */
    private UaVariableNode buildVariableNode(UaNode parentNode, String tagName, String tagAddress, String tagDescription) {
        logger.debugf("Building node %s under %s", tagName, parentNode.getNodeId());

        MitsubishiAddress mitsubishiAddress;
        try {
            mitsubishiAddress = MitsubishiAddressParser.parse(tagAddress, series);
        } catch (MitsubishiAddressParser.ParseException e) {
            logger.warnf("Failed to build %s @ %s: %s", tagName, tagAddress, e.getMessage());
            return null;
        }

        // For an address that is not Scalar, this cast assumes it is an Array. Any other subtype
        // would throw ClassCastException.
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
     * Extends the given {@link NodeId}'s identifier with the provided {@code id} string.
     * For example, extending the NodeId identifier <code>[Simulator]Tags</code> with <code>MyFolder</code>
     * will return <code>[Simulator]Tags.MyFolder</code>.
     *
     * @param nodeId the {@link NodeId} to extend.
     * @param id     the id string to extend the NodeId's identifier with.
     * @return a {@link NodeId} with its identifier extended by the provided id string.
     */
    private NodeId extendNodeId(NodeId nodeId, String id) {
        // An id that already contains "." cannot be told apart from a nested path. "a.b" under
        // Tags and "b" under folder "a" both become "...Tags.a.b".
        return new NodeId(nodeId.getNamespaceIndex(), nodeId.getIdentifier() + "." + id);
    }

    @Override
    public AddressSpaceFilter getFilter() {
        return this.addressSpaceFilter;
    }

    @Override
    public List<DataValue> read(AddressSpace.ReadContext context, Double maxAge, TimestampsToReturn timestamps, List<ReadValueId> readValueIds) {
        // groupMapCollate groups items by attribute id and runs each group separately, then
        // reassembles results in the original request order, so value reads and metadata reads can
        // be mixed in one call.
        CompletableFuture<List<DataValue>> future = AsyncGroupMapCollate.groupMapCollate(
            readValueIds,
            ReadValueId::getAttributeId,
            aid -> items -> {
                // Value attributes are read from the device. Other attributes are read
                // from the node manager or derived from the parsed address.
                if (AttributeId.Value.uid().equals(aid)) {
                    return readValueAttributes(items, timestamps);
                } else {
                    return readNonValueAttributes(context, items, timestamps);
                }
            }
        );

        try {
            // This blocks the calling thread until every device request in the batch has
            // completed.
            return future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            // On interruption or failure, every item gets the same status, so the list length
            // always matches readValueIds.
            DataValue value = new DataValue(2147549184L);
            return Collections.nCopies(readValueIds.size(), value);
        } catch (ExecutionException e) {
            // An exception from any group fails the whole future, so every item reports the error,
            // including items that succeeded.
            DataValue value = new DataValue(2147549184L);
            return Collections.nCopies(readValueIds.size(), value);
        }
    }

    private CompletableFuture<List<DataValue>> readValueAttributes(List<ReadValueId> items, TimestampsToReturn timestamps) {
        // Partitioning must happen before optimization: only parseable addresses reach the
        // optimizer, while unparseable ones already hold a completed error future in
        // orderedFutures.
        ReadItemPartition partition = partitionReadValueIds(items, series, this::nodeClassOf);

        // Apply read optimizations and submit requests for execution.
        List<AsyncRequest> requests = readOptimizer.optimize(partition.valid()).stream()
            .map(request -> new TimedAdhocRequest(request, samplingDiagnosticsBus))
            .collect(Collectors.toList());
        // Requests are only queued here; results arrive through the item futures that the executor
        // completes, so nothing in this method blocks.
        requests.forEach(requestExecutor::offer);

        // Wait for results by joining the ordered futures, which spans both valid and invalid items.
        List<CompletableFuture<CompletableReadItem.ReadResult<Object>>> futures = partition.orderedFutures();
        // allOf only gates on completion; the per-item join afterwards preserves request order, so
        // the result list lines up index-for-index with the incoming items, whether each came from
        // the device or was pre-failed.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(v ->
            futures.stream().map(CompletableFuture::join).map(result -> {
                if (result instanceof CompletableReadItem.ReadResult.Success<Object> success) {
                    return DataValue.newValue()
                        .setValue(new Variant(success.getValue()))
                        .applyTimestamps(AttributeId.Value, timestamps)
                        .build();
                } else {
                    // Any result that is not a Success is treated as a Failure; a new ReadResult
                    // subtype would throw ClassCastException here.
                    var failure = (CompletableReadItem.ReadResult.Failure<Object>) result;
                    return new DataValue(failure.getError());
                }
            })
            .collect(Collectors.toList()));
    }

    // Non-value attributes are resolved directly on the calling thread.
    private CompletableFuture<List<DataValue>> readNonValueAttributes(AddressSpace.ReadContext context, List<ReadValueId> items, TimestampsToReturn timestamps) {
        List<DataValue> values = items.stream().map(readValueId -> {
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
            }

            return readVirtualNodeAttribute(readValueId, timestamps);
        }).collect(Collectors.toList());

        return CompletableFuture.completedFuture(values);
    }

    /**
     * Synthesizes attributes for an address that has no node. The values mirror what
     * buildVariableNode would set for the same address, so browsing a tag node and reading its raw
     * address give matching metadata.
     */
    private DataValue readVirtualNodeAttribute(ReadValueId readValueId, TimestampsToReturn timestamps) {
        return AttributeId.from(readValueId.getAttributeId()).map(attributeId -> {
            try {
                // A node id that does not parse fails the whole lookup with the UaException
                // status, which is returned as the DataValue.
                MitsubishiAddress address = MitsubishiAddress.parse(readValueId.getNodeId(), series)
                    .orElseThrow(() -> new UaException(2147614720L));

                Object value = switch (attributeId) {
                    case NodeId -> readValueId.getNodeId();
                    case NodeClass -> NodeClass.Variable;
                    // Both names use the canonical address text rather than the requested
                    // identifier, so two spellings of one address report the same name.
                    case BrowseName -> deviceContext.qualifiedName(address.toParseableString());
                    case DisplayName -> LocalizedText.english(address.toParseableString());
                    case Description -> LocalizedText.NULL_VALUE;
                    case WriteMask, UserWriteMask -> Unsigned.uint(0);
                    case DataType -> address.getDataType().toOpcUaDataType().getNodeId();
                    // Scalar addresses use value rank -1, meaning scalar. Array addresses use rank
                    // 1, a one-dimensional array.
                    case ValueRank -> (address instanceof MitsubishiAddress.Scalar) ? -1 : 1;
                    case ArrayDimensions -> (address instanceof MitsubishiAddress.Scalar) ? (UInteger[]) null :
                        Arrays.stream(((MitsubishiAddress.Array) address).getDimensions()).mapToObj(UInteger::valueOf)
                            .toArray(UInteger[]::new);
                    case AccessLevel, UserAccessLevel ->
                        AccessLevel.toValue(AccessLevel.READ_WRITE);
                    case MinimumSamplingInterval -> getServer().getConfig().getLimits().getMinSupportedSampleRate();
                    case Historizing -> false;
                    // This uses the same status code that statusForUnparseable returns for
                    // non-Variable nodes. The orElse below gives it for attribute ids that
                    // AttributeId.from does not recognize.
                    default -> throw new UaException(2150957056L);
                };

                return DataValue.newValue()
                    .setValue(new Variant(value))
                    .setStatus(StatusCode.GOOD)
                    .applyTimestamps(attributeId, timestamps)
                    .build();
            } catch (UaException e) {
                return new DataValue(e.getStatusCode());
            }
        }).orElse(new DataValue(new StatusCode(2150957056L)));
    }

    @Override
    public List<StatusCode> write(AddressSpace.WriteContext context, List<WriteValue> writeValues) {
        CompletableFuture<List<StatusCode>> future = AsyncGroupMapCollate.groupMapCollate(
            writeValues,
            WriteValue::getAttributeId,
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
            // Every item gets the same status on interruption or failure, keeping the result count
            // equal to writeValues.size().
            return Collections.nCopies(writeValues.size(), new StatusCode(2147549184L));
        } catch (ExecutionException e) {
            return Collections.nCopies(writeValues.size(), new StatusCode(2147549184L));
        }
    }

    private CompletableFuture<List<StatusCode>> writeValueAttributes(List<WriteValue> writeValues) {
        WriteItemPartition partition = partitionWriteValues(writeValues, series, this::nodeClassOf);

        // Apply write optimizations and submit requests for execution.
        List<AsyncRequest> requests = writeOptimizer.optimize(partition.valid()).stream()
            .map(request -> new TimedAdhocRequest(request, samplingDiagnosticsBus))
            .collect(Collectors.toList());
        requests.forEach(requestExecutor::offer);

        // Join all ordered futures to both filter invalid items and wait for valid items to resolve.
        List<CompletableFuture<StatusCode>> futures = partition.orderedFutures();
        // Join order follows orderedFutures, so status codes line up with writeValues, including
        // items rejected before dispatch.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(v ->
            futures.stream().map(CompletableFuture::join).collect(Collectors.toList()));
    }

    private CompletableFuture<List<StatusCode>> writeNonValueAttributes(AddressSpace.WriteContext context, List<WriteValue> writeValues) {
        List<StatusCode> statusCodes = writeValues.stream().map(writeValue -> {
            UaNode node = getNodeManager().get(writeValue.getNodeId());
            if (node != null) {
                return AttributeWriter.writeAttribute(
                    context,
                    node,
                    writeValue.getAttributeId(),
                    writeValue.getValue(),
                    writeValue.getIndexRange()
                );
            }
            // Non-value attributes of virtual nodes are not writable; they get Bad_NodeIdUnknown.
            return new StatusCode(2150891520L);
        }).collect(Collectors.toList());

        return CompletableFuture.completedFuture(statusCodes);
    }

    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        consumeByAttributeId(dataItems,
            subscriptionModel::onDataItemsCreated,
            attributeSubscriptionModel::onDataItemsCreated);
    }

    @Override
    public void onDataItemsModified(List<DataItem> dataItems) {
        consumeByAttributeId(dataItems,
            subscriptionModel::onDataItemsModified,
            attributeSubscriptionModel::onDataItemsModified);
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> dataItems) {
        consumeByAttributeId(dataItems,
            subscriptionModel::onDataItemsDeleted,
            attributeSubscriptionModel::onDataItemsDeleted);
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        consumeByAttributeId(monitoredItems,
            subscriptionModel::onMonitoringModeChanged,
            attributeSubscriptionModel::onMonitoringModeChanged);
    }

    private <T extends MonitoredItem> void consumeByAttributeId(
        List<T> items,
        Consumer<List<T>> valueAttributeConsumer,
        Consumer<List<T>> nonValueAttributeConsumer
    ) {
        // partitioningBy always yields both the true and false keys, so neither get() returns
        // null, even for an empty input.
        var attributePartitions = items.stream()
            .collect(Collectors.partitioningBy(
                item -> item.getReadValueId().getAttributeId().equals(AttributeId.Value.uid())));

        List<T> valueAttributeItems = attributePartitions.get(true);
        List<T> nonValueAttributeItems = attributePartitions.get(false);

        // A sink is skipped when its group is empty, so it never sees an empty list.
        if (!valueAttributeItems.isEmpty()) {
            valueAttributeConsumer.accept(valueAttributeItems);
        }

        if (!nonValueAttributeItems.isEmpty()) {
            nonValueAttributeConsumer.accept(nonValueAttributeItems);
        }
    }

    /**
     * Partitions read value IDs into valid (parseable Tag/Register) and failed (unparseable)
     * items. Valid items are wrapped as {@link MitsubishiReadItem} ready for batch dispatch.
     * Failed items receive immediate error status codes: {@code Bad_AttributeIdInvalid} if the NodeId
     * maps to a known non-Variable node, or {@code Bad_NodeIdUnknown} otherwise.
     *
     * @param readValueIds the read value IDs to partition.
     * @param series       the Melsec series for address parsing.
     * @param nodeClassOf  resolves the node class for a NodeId (returns null for unknown).
     * @return a partition containing valid items, failed items, and ordered futures.
     */
    static ReadItemPartition partitionReadValueIds(
        List<ReadValueId> readValueIds,
        MelsecSeries series,
        java.util.function.Function<NodeId, NodeClass> nodeClassOf
    ) {
        var valid = new ArrayList<MitsubishiReadItem>();
        var failed = new ArrayList<MitsubishiFailedReadItem>();
        var orderedFutures = new ArrayList<CompletableFuture<CompletableReadItem.ReadResult<Object>>>();

        // Each input adds exactly one future to orderedFutures, in input order. An empty input
        // gives empty lists.
        for (ReadValueId readValueId : readValueIds) {
            Optional<MitsubishiAddress> address = MitsubishiAddress.parse(readValueId.getNodeId(), series);
            if (address.isPresent()) {
                var item = new MitsubishiReadItem(readValueId, address.get());
                valid.add(item);
                orderedFutures.add(item.getResultFuture());
            } else {
                // Failed items are created with their status already set. Their futures complete
                // without any device round trip, yet they keep their position in orderedFutures.
                var item = new MitsubishiFailedReadItem(readValueId, statusForUnparseable(readValueId.getNodeId(), nodeClassOf));
                failed.add(item);
                orderedFutures.add(item.resultFuture());
            }
        }

        return new ReadItemPartition(valid, failed, orderedFutures);
    }

    /**
     * Partitions write values into valid and failed items.
     * Writes with an index range are rejected.
     *
     * @param writeValues the write values to partition.
     * @param series      the Melsec series for address parsing.
     * @param nodeClassOf resolves the node class for a NodeId (returns null for unknown).
     * @return a partition containing valid items, failed items, and ordered futures.
     * @see #partitionReadValueIds(List, MelsecSeries, java.util.function.Function)
     */
    static WriteItemPartition partitionWriteValues(
        List<WriteValue> writeValues,
        MelsecSeries series,
        java.util.function.Function<NodeId, NodeClass> nodeClassOf
    ) {
        var valid = new ArrayList<MitsubishiWriteItem>();
        var failed = new ArrayList<MitsubishiFailedWriteItem>();
        var orderedFutures = new ArrayList<CompletableFuture<StatusCode>>();

        for (WriteValue writeValue : writeValues) {
            Optional<MitsubishiAddress> address = MitsubishiAddress.parse(writeValue.getNodeId(), series);
            if (address.isEmpty()) {
                var item = new MitsubishiFailedWriteItem(writeValue, statusForUnparseable(writeValue.getNodeId(), nodeClassOf));
                failed.add(item);
                orderedFutures.add(item.resultFuture());
                continue;
            }

            // The range check runs only after parsing succeeds. An unparseable node therefore
            // reports the node status, not the range status.
            String indexRange = writeValue.getIndexRange();
            // Writes with an index range are rejected before dispatch, even for array addresses.
            // Both null and empty count as "no range".
            if (indexRange != null && !indexRange.isEmpty()) {
                var item = new MitsubishiFailedWriteItem(writeValue, new StatusCode(2151481344L));
                failed.add(item);
                orderedFutures.add(item.resultFuture());
                continue;
            }

            var item = new MitsubishiWriteItem(writeValue, address.get());
            valid.add(item);
            orderedFutures.add(item.getResultFuture());
        }

        return new WriteItemPartition(valid, failed, orderedFutures);
    }

    /**
     * Returns the appropriate error status for an unparseable NodeId.
     * Known non-Variable nodes (folders, etc.) receive {@code Bad_AttributeIdInvalid}.
     * Unknown nodes and Variable-class nodes receive {@code Bad_NodeIdUnknown}.
     *
     * @param nodeId       the NodeId that failed address parsing.
     * @param nodeClassOf  resolves the node class (returns null for unknown).
     * @return the appropriate error {@link StatusCode}.
     */
    private static StatusCode statusForUnparseable(
        NodeId nodeId,
        java.util.function.Function<NodeId, NodeClass> nodeClassOf
    ) {
        NodeClass nodeClass = nodeClassOf.apply(nodeId);
        // A node with no class, or a Variable node whose id still fails to parse, is reported as
        // unknown. Only folders and other non-variable nodes get the attribute status.
        if (nodeClass != null && nodeClass != NodeClass.Variable) {
            return new StatusCode(2150957056L);
        }
        return new StatusCode(2150891520L);
    }

    /**
     * Returns null when the node manager has no node for the id.
     */
    private NodeClass nodeClassOf(NodeId nodeId) {
        UaNode node = getNodeManager().get(nodeId);
        return (node == null) ? null : node.getNodeClass();
    }

    /**
     * Result of partitioning read value IDs into valid and failed items.
     *
     * @param valid          immediately dispatchable items.
     * @param failed         items with immediate error results.
     * @param orderedFutures futures for all items in original order, both valid and failed.
     */
    record ReadItemPartition(
        List<MitsubishiReadItem> valid,
        List<MitsubishiFailedReadItem> failed,
        List<CompletableFuture<CompletableReadItem.ReadResult<Object>>> orderedFutures
    ) {
    }

    /**
     * Result of partitioning write values into valid and failed items.
     *
     * @param valid          immediately dispatchable items.
     * @param failed         items with immediate error results.
     * @param orderedFutures futures for all items in original order, both valid and failed.
     */
    record WriteItemPartition(
        List<MitsubishiWriteItem> valid,
        List<MitsubishiFailedWriteItem> failed,
        List<CompletableFuture<StatusCode>> orderedFutures
    ) {
    }
}
