/*
 * Publishes a Micro800 controller's tags as an OPC UA address space. At startup a device folder
 * and a global folder are created, and each tag passed to buildNode becomes folder, object and
 * variable nodes under the global folder. Value-attribute reads and writes become per-item
 * requests that the device's optimizers batch and the request executor runs; each item's future
 * carries its result back. Other attributes are served directly from the in-memory nodes.
 * Monitored items are split the same way between a Micro800 subscription model and a generic one.
 * The shared node manager links every node id to its node, tag and optional bit index.
 */
package com.garvozo.ignition.drivers.micro800.opcua;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.Micro800Device;
import com.garvozo.ignition.drivers.micro800.cip.CipDataType;
import com.garvozo.ignition.drivers.micro800.diagnostics.requests.TimedAdhocRequest;
import com.garvozo.ignition.drivers.micro800.opcua.Micro800NodeManager.Micro800Node;
import com.garvozo.ignition.drivers.micro800.requests.Micro800ReadItem;
import com.garvozo.ignition.drivers.micro800.requests.Micro800ReadItem.Failure;
import com.garvozo.ignition.drivers.micro800.requests.Micro800ReadItem.ReadResult;
import com.garvozo.ignition.drivers.micro800.requests.Micro800ReadItem.Success;
import com.garvozo.ignition.drivers.micro800.requests.Micro800WriteItem;
import com.garvozo.ignition.drivers.micro800.requests.ReadOptimizer;
import com.garvozo.ignition.drivers.micro800.requests.WriteOptimizer;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Tag;
import com.garvozo.ignition.drivers.micro800.tags.address.Micro800AddressComponent;
import com.garvozo.ignition.drivers.micro800.tags.address.Micro800AddressComponent.IndexComponent;
import com.garvozo.ignition.drivers.micro800.util.Micro800ByteUtil;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.AddressSpace;
import org.eclipse.milo.opcua.sdk.server.AddressSpace.ReadContext;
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
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode.UaVariableNodeBuilder;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;

import static org.eclipse.milo.opcua.sdk.core.util.AsyncGroupMapCollate.groupMapCollate;
import static org.eclipse.milo.opcua.stack.core.AttributeId.Value;

/**
 * Address-space fragment for one Micro800 device; its lifecycle manager must run the startup task
 * before any tag is built.
 */
public class Micro800DeviceAddressSpace extends ManagedAddressSpaceFragmentWithLifecycle {
    /**
     * Used as the node-id suffix, the browse name and the display name of the folder that holds
     * every tag node.
     */
    public static final String GLOBAL_FOLDER_NAME = "Controller:Global";

    private final LoggerEx logger;
    private final DeviceContext deviceContext;
    private final Micro800NodeManager micro800NodeManager;
    private final RequestExecutor requestExecutor;
    private final ReadOptimizer readOptimizer;
    private final WriteOptimizer writeOptimizer;
    private final Micro800SubscriptionModel subscriptionModel;
    private final SubscriptionModel attributeSubscriptionModel;
    private final SamplingDiagnosticsBus samplingDiagnosticsBus;
    private final AddressSpaceFilter addressSpaceFilter;
    /**
     * Stays null until onStartup runs; buildNode and removeNode dereference it, so tags can only
     * be built or removed after startup.
     */
    private UaFolderNode globalFolderNode;

    public Micro800DeviceAddressSpace(OpcUaServer server, Micro800Device micro800Device) {
        super(server, micro800Device);

        this.logger = LoggerEx.newBuilder()
            .mdcContext("device-name", micro800Device.getDeviceContext().getName())
            .build(getClass().getName());
        this.deviceContext = micro800Device.getDeviceContext();
        // Wraps the fragment's own node manager so each lookup returns a Micro800Node, which
        // carries the UaNode, the tag and any bit index.
        this.micro800NodeManager = new Micro800NodeManager(getNodeManager());
        this.requestExecutor = micro800Device.getRequestExecutor();
        this.readOptimizer = micro800Device.getReadOptimizer();
        this.writeOptimizer = micro800Device.getWriteOptimizer();
        this.subscriptionModel = new Micro800SubscriptionModel(micro800Device, this.micro800NodeManager);
        // Handles monitored items on non-value attributes; it is given this fragment as the
        // address space it samples from.
        this.attributeSubscriptionModel = new SubscriptionModel(this.deviceContext.getServer(), this);
        this.samplingDiagnosticsBus = micro800Device.getSamplingDiagnosticsBus();
        // The filter decides which node ids this fragment claims, using filterNodeId below.
        this.addressSpaceFilter = SimpleAddressSpaceFilter.create(this::filterNodeId);

        // onStartup builds the two root folders; onShutdown has nothing to release.
        getLifecycleManager().addStartupTask(this::onStartup);
        getLifecycleManager().addShutdownTask(this::onShutdown);
    }

    private void onStartup() {
        // The device folder's id uses an empty suffix, and its names wrap the device name in
        // brackets, so a device named Plc1 is shown as "[Plc1]".
        UaFolderNode deviceFolderNode = new UaFolderNode(
            getNodeContext(),
            this.deviceContext.nodeId(""),
            this.deviceContext.qualifiedName(String.format("[%s]", this.deviceContext.getName())),
            new LocalizedText(String.format("[%s]", this.deviceContext.getName()))
        );
        // An inverse Organizes reference from the device root node places this folder under that
        // root when clients browse.
        deviceFolderNode.addReference(new Reference(
            deviceFolderNode.getNodeId(),
            Identifiers.Organizes,
            this.deviceContext.getRootNodeId().expanded(),
            Reference.Direction.INVERSE
        ));
        this.micro800NodeManager.addNode(deviceFolderNode);

        this.globalFolderNode = new UaFolderNode(
            getNodeContext(),
            this.deviceContext.nodeId(GLOBAL_FOLDER_NAME),
            this.deviceContext.qualifiedName(GLOBAL_FOLDER_NAME),
            new LocalizedText(GLOBAL_FOLDER_NAME)
        );
        // Organized under the device folder, giving the browse path root, then [device], then
        // Controller:Global, then the tag nodes.
        this.globalFolderNode.addReference(new Reference(
            this.globalFolderNode.getNodeId(),
            Identifiers.Organizes,
            deviceFolderNode.getNodeId().expanded(),
            Reference.Direction.INVERSE
        ));
        this.micro800NodeManager.addNode(this.globalFolderNode);
    }

    private void onShutdown() {
    }

    @Override
    public AddressSpaceFilter getFilter() {
        return this.addressSpaceFilter;
    }

    /**
     * Claims a node id only if the node manager knows it and any bit index fits the tag's type.
     * Every exception is caught and logged at debug level, and the result is false, so an unknown
     * id or a bad bit index is simply not claimed.
     */
    private boolean filterNodeId(NodeId nodeId) {
        try {
            Micro800NodeManager.Micro800Node micro800Node = this.micro800NodeManager.get(nodeId);
            if (micro800Node == null) {
                throw new UaException(StatusCodes.Bad_NodeIdUnknown);
            }

            // Exceptions thrown inside this lambda leave ifPresent and reach the catch below,
            // which turns them into false.
            micro800Node.getBitIndex().ifPresent(bitIndex -> {
                Micro800Tag tag = micro800Node.getTag();
                CipDataType cipDataType = tag.getCipDataType();

                // A bit index is rejected outright for BOOL and SHORT_STRING tags.
                if (cipDataType == CipDataType.BOOL || cipDataType == CipDataType.SHORT_STRING) {
                    throw new IllegalArgumentException("bit index cannot be specified on data type: %s".formatted(cipDataType));
                }

                // The highest allowed bit is size in bytes times 8 minus 1. For a 4-byte type that
                // is 31, so a bit index of 32 fails and 0 through 31 pass.
                if (bitIndex > Micro800ByteUtil.getCipDataTypeSize(tag) * 8 - 1) {
                    throw new IllegalArgumentException("bit index is out of range: %d".formatted(bitIndex));
                }
            });

            return true;
        } catch (Exception e) {
            this.logger.debugf("filtered out nodeId=%s due to exception", nodeId.getIdentifier(), e);
            return false;
        }
    }

    /**
     * Walks every address component except the last and makes a folder for each, chaining each
     * folder as the parent of the next. Folder ids extend the global folder's id, but variable ids
     * come straight from the tag address. The hierarchy therefore only shapes browsing, not how
     * variables are addressed.
     */
    public void buildNode(Micro800Tag tag) {
        UaNode parentNode = this.globalFolderNode;
        List<Micro800AddressComponent> addressComponents = tag.getAddressComponents();

        // With a single component, the tag is placed directly under the global folder.
        if (addressComponents.size() > 1) {
            for (int i = 0; i < addressComponents.size() - 1; i++) {
                String componentName;
                NodeId componentNodeId;

                // Special handling when the address component is just an index. The index value along with the parent address component name
                // make up the Micro800 tag for the UaNode
                if (addressComponents.get(i) instanceof IndexComponent) {
                    // An index component takes the previous component's value as a prefix for its
                    // name. Its id appends the index to the parent id with no delimiter. For
                    // components A, then index value v, then B, the folder chain is Global.A and
                    // then Global.Av, named Av.
                    componentName = addressComponents.get(i - 1).getValue() + addressComponents.get(i).getValue();
                    componentNodeId = extendNodeId(parentNode.getNodeId(), addressComponents.get(i).getValue(), "");
                } else {
                    componentName = addressComponents.get(i).getValue();
                    componentNodeId = extendNodeId(parentNode.getNodeId(), componentName);
                }

                // A new folder is built on every call, even when a folder with this id was built
                // for an earlier tag sharing the prefix.
                parentNode = buildFolderNode(parentNode.getNodeId(), componentNodeId, componentName);
            }
        }

        // A tag with children becomes an object node named after the tag, with one variable per
        // child. Each child's variable id is built from the child's own address.
        if (!tag.getChildren().isEmpty()) {
            NodeId objectNodeId = extendNodeId(parentNode.getNodeId(), tag.getName());
            parentNode = buildObjectNode(parentNode.getNodeId(), objectNodeId, tag.getName());

            for (Micro800Tag child : tag.getChildren()) {
                NodeId childNodeId = this.deviceContext.nodeId(child.getAddress());
                buildVariableNode(parentNode.getNodeId(), childNodeId, child);
            }
        } else {
            NodeId nodeId = this.deviceContext.nodeId(tag.getAddress());
            buildVariableNode(parentNode.getNodeId(), nodeId, tag);
        }
    }

    /**
     * Builds the variable unless a non-variable node already holds the id. An existing variable at
     * the id is built again, so a repeated tag refreshes its node and tag link. If the tag has no
     * OPC UA data type, the node is declared as String.
     */
    private void buildVariableNode(NodeId rootFolderNodeId, NodeId nodeId, Micro800Tag tag) {
        UaNode existingNode = Optional.ofNullable(this.micro800NodeManager.get(nodeId))
            .map(Micro800Node::getUaNode)
            .orElse(null);
        if (existingNode == null || existingNode.getNodeClass() == NodeClass.Variable) {
            UaVariableNode variableNode = new UaVariableNodeBuilder(getNodeContext())
                .setNodeId(nodeId)
                .setBrowseName(this.deviceContext.qualifiedName(tag.getName()))
                .setDisplayName(new LocalizedText(tag.getName()))
                .setAccessLevel(tag.getAccessLevel())
                .setUserAccessLevel(tag.getAccessLevel())
                .setDataType(tag.getOpcUaDataType().orElse(OpcUaDataType.String).getNodeId())
                .build();
            variableNode.addReference(new Reference(
                variableNode.getNodeId(),
                Identifiers.Organizes,
                rootFolderNodeId.expanded(),
                Reference.Direction.INVERSE
            ));
            // Registering the tag with the node is what lets read, write and the filter later find
            // the tag and bit index for this id.
            this.micro800NodeManager.addNode(variableNode, tag);
        } else {
            // A folder or object already holding this id takes precedence, so the variable is
            // skipped with a warning.
            this.logger.warnf(
                "%s node already exists for nodeId=%s. Variable node will not be built",
                existingNode.getNodeClass(),
                nodeId.getIdentifier()
            );
        }
    }

    /**
     * Folders take precedence over variables: a variable already at this id has its references
     * cleared and is removed before the folder is added. An existing folder or object at the id is
     * not removed first.
     */
    private UaFolderNode buildFolderNode(NodeId rootFolderNodeId, NodeId nodeId, String name) {
        UaNode existingNode = Optional.ofNullable(this.micro800NodeManager.get(nodeId))
            .map(Micro800Node::getUaNode)
            .orElse(null);
        if (existingNode != null && existingNode.getNodeClass() == NodeClass.Variable) {
            this.logger.warnf(
                "Removing variable node for nodeId=%s due to collision with existing folder node",
                nodeId.getIdentifier()
            );
            existingNode.getReferences()
                .forEach(existingNode::removeReference);
            this.micro800NodeManager.removeNode(existingNode);
        }

        UaFolderNode folderNode = new UaFolderNode(
            getNodeContext(),
            nodeId,
            this.deviceContext.qualifiedName(name),
            new LocalizedText(name)
        );
        folderNode.addReference(new Reference(
            folderNode.getNodeId(),
            Identifiers.Organizes,
            rootFolderNodeId.expanded(),
            Reference.Direction.INVERSE
        ));
        this.micro800NodeManager.addNode(folderNode);

        return folderNode;
    }

    /**
     * Same collision rule as buildFolderNode: an existing variable at the id is detached and
     * removed, and the object node takes its place.
     */
    private UaObjectNode buildObjectNode(NodeId rootFolderNodeId, NodeId nodeId, String name) {
        UaNode existingNode = Optional.ofNullable(this.micro800NodeManager.get(nodeId))
            .map(Micro800Node::getUaNode)
            .orElse(null);
        if (existingNode != null && existingNode.getNodeClass() == NodeClass.Variable) {
            this.logger.warnf(
                "Removing variable node for nodeId=%s due to collision with object node",
                nodeId.getIdentifier()
            );
            existingNode.getReferences()
                .forEach(existingNode::removeReference);
            this.micro800NodeManager.removeNode(existingNode);
        }

        UaObjectNode objectNode = new UaObjectNode.UaObjectNodeBuilder(getNodeContext())
            .setNodeId(nodeId)
            .setBrowseName(this.deviceContext.qualifiedName(name))
            .setDisplayName(new LocalizedText(name))
            .build();
        objectNode.addReference(new Reference(
            objectNode.getNodeId(),
            Identifiers.Organizes,
            rootFolderNodeId.expanded(),
            Reference.Direction.INVERSE
        ));
        this.micro800NodeManager.addNode(objectNode);

        return objectNode;
    }

    /**
     * Uses "." as the delimiter, so an identifier X extended by Y gives X.Y. The namespace index
     * is kept.
     */
    private NodeId extendNodeId(NodeId nodeId, String extension) {
        return extendNodeId(nodeId, extension, ".");
    }

    /**
     * String.valueOf lets a non-string identifier be extended as text. With an empty delimiter, X
     * and Y give XY.
     */
    private NodeId extendNodeId(NodeId nodeId, String extension, String delimiter) {
        return new NodeId(nodeId.getNamespaceIndex(), String.valueOf(nodeId.getIdentifier()) + delimiter + extension);
    }

    /**
     * For a tag with children, removes each child's variable by address and then the object node.
     * The object id is taken as the global folder id extended by the tag address. In every case
     * only variable and object nodes are removed; folders built for address components stay in
     * place.
     */
    public void removeNode(Micro800Tag tag) {
        if (!tag.getChildren().isEmpty()) {
            for (Micro800Tag child : tag.getChildren()) {
                NodeId childNodeId = this.deviceContext.nodeId(child.getAddress());
                this.micro800NodeManager.removeNode(childNodeId);
            }

            NodeId parentNodeId = extendNodeId(this.globalFolderNode.getNodeId(), tag.getAddress());
            this.micro800NodeManager.removeNode(parentNodeId);
        } else {
            NodeId tagNodeId = this.deviceContext.nodeId(tag.getAddress());
            this.micro800NodeManager.removeNode(tagNodeId);
        }
    }

    /**
     * Splits the requests by attribute id. Value reads go to the device; all other attributes are
     * read from the nodes. groupMapCollate puts the per-group results back in request order. The
     * call blocks the caller until every device request has completed.
     */
    public List<DataValue> read(
        ReadContext context,
        Double maxAge,
        TimestampsToReturn timestamps,
        List<ReadValueId> readValueIds
    ) {
        final CompletableFuture<List<DataValue>> future = groupMapCollate(
            readValueIds,
            ReadValueId::getAttributeId,
            aid -> items -> {
                if (Value.uid().equals(aid)) {
                    return readValueAttributes(items, timestamps);
                } else {
                    return readNonValueAttributes(context, items, timestamps);
                }
            }
        );

        try {
            return future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up the thread can still
            // see the interrupt.
            Thread.currentThread().interrupt();

            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each ReadValueId becomes one read item. Items that fail validation are completed with an
     * error at once, and only pending items go to the optimizer. Results are gathered from
     * allItems in input order, so the output lines up with readValueIds even when some items never
     * reach the device.
     */
    private CompletableFuture<List<DataValue>> readValueAttributes(List<ReadValueId> readValueIds, TimestampsToReturn timestamps) {
        List<Micro800ReadItem> allItems = readValueIds.stream()
            .map(readValueId -> {
                try {
                    // Index ranges are not supported on device values, so any non-blank range
                    // fails that item with Bad_IndexRangeInvalid.
                    if (!StringUtils.isBlank(readValueId.getIndexRange())) {
                        throw new UaException(new StatusCode(StatusCodes.Bad_IndexRangeInvalid));
                    }

                    Micro800Node micro800Node = this.micro800NodeManager.get(readValueId.getNodeId());
                    if (micro800Node == null) {
                        throw new UaException(StatusCodes.Bad_NodeIdUnknown);
                    }

                    return new Micro800ReadItem(
                        readValueId,
                        micro800Node.getTag(),
                        micro800Node.getBitIndex().orElse(null)
                    );
                } catch (Exception e) {
                    // The error item has no tag. The filter below treats any item whose result is
                    // already done as settled, so such items are never sent to the device.
                    Micro800ReadItem readItem = new Micro800ReadItem(readValueId, null, null);
                    // A UaException keeps its own status code; any other exception becomes
                    // Bad_UnexpectedError.
                    StatusCode statusCode = UaException.extractStatusCode(e)
                        .orElse(new StatusCode(StatusCodes.Bad_UnexpectedError));
                    readItem.setError(statusCode);

                    return readItem;
                }
            })
            .toList();
        List<Micro800ReadItem> readItems = allItems.stream()
            .filter(readItem -> !readItem.getResult().isDone())
            .toList();
        // Each optimized request is wrapped so its timing is reported to the sampling diagnostics
        // bus, then queued on the shared executor.
        List<AsyncRequest> readRequests = this.readOptimizer.optimize(readItems).stream()
            .<AsyncRequest>map(request -> new TimedAdhocRequest(request, this.samplingDiagnosticsBus))
            .toList();
        readRequests.forEach(this.requestExecutor::offer);

        List<CompletableFuture<ReadResult>> futures = allItems.stream()
            .map(Micro800ReadItem::getResult)
            .toList();

        // allOf waits for every item, so the join calls that follow return at once without
        // blocking.
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
            .thenApply(v -> futures.stream()
                .map(CompletableFuture::join)
                .map(result -> {
                    if (result instanceof Success success) {
                        // A successful read gets GOOD status and the server and source timestamps
                        // that the client asked for.
                        return DataValue.newValue()
                            .setValue(new Variant(success.value()))
                            .setStatus(StatusCode.GOOD)
                            .applyTimestamps(Value, timestamps)
                            .build();
                    } else if (result instanceof Failure failure) {
                        return new DataValue(failure.error());
                    } else {
                        // A result that is neither Success nor Failure is reported as
                        // Bad_UnexpectedError rather than dropped, keeping the list the same
                        // length as the input.
                        return new DataValue(StatusCodes.Bad_UnexpectedError);
                    }
                })
                .toList()
            );
    }

    /**
     * Runs synchronously against the in-memory node, using the SDK's attribute reader, which
     * honors the index range and data encoding. An unknown node yields Bad_NodeIdUnknown, and the
     * result is returned as an already-completed future.
     */
    private CompletableFuture<List<DataValue>> readNonValueAttributes(
        ReadContext context,
        List<ReadValueId> readValueIds,
        TimestampsToReturn timestamps
    ) {
        List<DataValue> values = readValueIds.stream()
            .map(readValueId -> {
                Micro800Node micro800Node = this.micro800NodeManager.get(readValueId.getNodeId());
                if (micro800Node != null) {
                    return AttributeReader.readAttribute(
                        context,
                        micro800Node.getUaNode(),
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
     * Mirrors read: value writes go to the device and all other attributes are written to the
     * nodes. Status codes come back in request order, and the call blocks until all device writes
     * have completed.
     */
    public List<StatusCode> write(
        AddressSpace.WriteContext context,
        List<WriteValue> writeValues
    ) {
        final CompletableFuture<List<StatusCode>> future = groupMapCollate(
            writeValues,
            WriteValue::getAttributeId,
            aid -> items -> {
                if (Value.uid().equals(aid)) {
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

            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each WriteValue becomes one write item. Items with an index range or an unknown node get
     * their status at once and are kept out of the optimizer. Each item's result future holds its
     * final status code, and these are collected in input order.
     */
    private CompletableFuture<List<StatusCode>> writeValueAttributes(
        List<WriteValue> writeValues
    ) {
        List<Micro800WriteItem> allItems = writeValues.stream()
            .map(writeValue -> {
                try {
                    if (!StringUtils.isBlank(writeValue.getIndexRange())) {
                        throw new UaException(new StatusCode(StatusCodes.Bad_IndexRangeInvalid));
                    }

                    Micro800Node micro800Node = this.micro800NodeManager.get(writeValue.getNodeId());
                    if (micro800Node == null) {
                        throw new UaException(StatusCodes.Bad_NodeIdUnknown);
                    }

                    return new Micro800WriteItem(
                        writeValue,
                        micro800Node.getTag(),
                        micro800Node.getBitIndex().orElse(null)
                    );
                } catch (Exception e) {
                    Micro800WriteItem writeItem = new Micro800WriteItem(writeValue, null, null);
                    StatusCode statusCode = UaException.extractStatusCode(e)
                        .orElse(new StatusCode(StatusCodes.Bad_UnexpectedError));
                    // The filter below relies on setStatus completing the item's result, so the
                    // item is treated as settled.
                    writeItem.setStatus(statusCode);

                    return writeItem;
                }
            })
            .toList();
        List<Micro800WriteItem> writeItems = allItems.stream()
            .filter(writeItem -> !writeItem.getResult().isDone())
            .toList();
        // As with reads, each batched write is timed through the diagnostics bus and queued on the
        // same executor.
        List<AsyncRequest> writeRequests = this.writeOptimizer.optimize(writeItems).stream()
            .<AsyncRequest>map(request -> new TimedAdhocRequest(request, this.samplingDiagnosticsBus))
            .toList();
        writeRequests.forEach(this.requestExecutor::offer);

        List<CompletableFuture<StatusCode>> futures = allItems.stream()
            .map(Micro800WriteItem::getResult)
            .toList();

        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
            .thenApply(v -> futures.stream()
                .map(CompletableFuture::join)
                .toList()
            );
    }

    /**
     * Writes go straight to the in-memory node through the SDK's attribute writer. A known node
     * reports GOOD once writeAttribute returns; an unknown node keeps the default
     * Bad_NodeIdUnknown.
     */
    private CompletableFuture<List<StatusCode>> writeNonValueAttributes(
        AddressSpace.WriteContext context,
        List<WriteValue> writeValues
    ) {
        List<StatusCode> statusCodes = writeValues.stream()
            .map(writeValue -> {
                StatusCode statusCode = new StatusCode(StatusCodes.Bad_NodeIdUnknown);
                Micro800Node micro800Node = this.micro800NodeManager.get(writeValue.getNodeId());
                if (micro800Node != null) {
                    AttributeWriter.writeAttribute(
                        context,
                        micro800Node.getUaNode(),
                        writeValue.getAttributeId(),
                        writeValue.getValue(),
                        writeValue.getIndexRange()
                    );
                    statusCode = StatusCode.GOOD;
                }

                return statusCode;
            })
            .toList();

        return CompletableFuture.completedFuture(statusCodes);
    }

    /**
     * Exposes the model that samples value-attribute monitored items from the device.
     */
    public Micro800SubscriptionModel getSubscriptionModel() {
        return this.subscriptionModel;
    }

    /**
     * Each of the four monitored-item callbacks routes value-attribute items to the Micro800 model
     * and all others to the generic attribute model.
     */
    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        consumeByAttributeId(
            dataItems,
            this.subscriptionModel::onDataItemsCreated,
            this.attributeSubscriptionModel::onDataItemsCreated
        );
    }

    public void onDataItemsModified(List<DataItem> dataItems) {
        consumeByAttributeId(
            dataItems,
            this.subscriptionModel::onDataItemsModified,
            this.attributeSubscriptionModel::onDataItemsModified
        );
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> dataItems) {
        consumeByAttributeId(
            dataItems,
            this.subscriptionModel::onDataItemsDeleted,
            this.attributeSubscriptionModel::onDataItemsDeleted
        );
    }

    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        consumeByAttributeId(
            monitoredItems,
            this.subscriptionModel::onMonitoringModeChanged,
            this.attributeSubscriptionModel::onMonitoringModeChanged
        );
    }

    /**
     * partitioningBy always yields both the true and false keys, so neither get returns null. A
     * consumer is skipped when its list is empty; for example, a batch of only Value items never
     * calls the non-value consumer.
     */
    private <T extends MonitoredItem> void consumeByAttributeId(
        List<T> monitoredItems,
        Consumer<List<T>> valueAttributeItemConsumer,
        Consumer<List<T>> nonValueAttributeItemConsumer
    ) {
        var partitions = monitoredItems.stream()
            .collect(Collectors.partitioningBy(item -> item.getReadValueId()
                .getAttributeId()
                .equals(AttributeId.Value.uid()))
            );
        List<T> valueAttributeItems = partitions.get(true);
        List<T> nonValueAttributeItems = partitions.get(false);

        if (!valueAttributeItems.isEmpty()) {
            valueAttributeItemConsumer.accept(valueAttributeItems);
        }

        if (!nonValueAttributeItems.isEmpty()) {
            nonValueAttributeItemConsumer.accept(nonValueAttributeItems);
        }
    }
}
